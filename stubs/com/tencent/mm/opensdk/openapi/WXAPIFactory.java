// Stand-in for the WeChat open SDK's WXAPIFactory. WeChat is not installed here (isWXAppInstalled is
// false), and a PayReq is answered the way WeChat answers a payment the user backs out of: the app's
// <package>.wxapi.WXPayEntryActivity is started and its handleIntent gets a PayResp with ERR_USER_CANCEL.
// Only a test's own call to setWeChatForTests makes WeChat count as installed and may make payments
// answer something else (ERR_OK = paid).
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "_wxapi_payresp_errcode";
    private static final String EXTRA_PREPAY_ID = "_wxapi_payresp_prepayid";
    private static final String EXTRA_EXT_DATA = "_wxapi_payresp_extdata";
    private static volatile int sPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    private static volatile boolean sInstalled;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context, appId);
    }

    /** For tests only: whether WeChat counts as installed, and the errCode every later payment answers with. */
    public static void setWeChatForTests(boolean installed, int payErrCode) {
        sInstalled = installed;
        sPayErrCode = payErrCode;
    }

    private static class Api implements IWXAPI {
        private final Context mContext;
        private String mAppId;

        Api(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return sInstalled;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            PayReq payReq = (PayReq) req;
            String packageName = mContext.getPackageName();
            Intent intent = new Intent()
                    .setComponent(new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity"))
                    .putExtra(EXTRA_ERR_CODE, sPayErrCode)
                    .putExtra(EXTRA_PREPAY_ID, payReq.prepayId)
                    .putExtra(EXTRA_EXT_DATA, payReq.extData);
            if (!(mContext instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                mContext.startActivity(intent);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
            resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
            handler.onResp(resp);
            return true;
        }
    }
}
