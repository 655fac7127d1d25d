/*
 * Shows a payment result screen, either directly when the intent carries payType 1, or after the
 * WeChat SDK reports a payment outcome when payType is 2 or absent. On the SDK path, onCreate
 * passes the intent to IWXAPI, which calls back onResp. Success adds a recharge or order success
 * fragment chosen by PayContact ORDER_TYPE, while failure or cancel shows a toast and closes the
 * activity. The public navigation methods open the wallet or the order details, or return to the
 * shop, closing earlier screens as they go.
 */
package com.valtavia.meihe.wxapi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valtavia.library.utils.log.HHLog;
import com.valtavia.meihe.R;
import com.valtavia.meihe.base.ProAct;
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct;
import com.valtavia.meihe.ui.act.shop.order.OrderDetailsAct;
import com.valtavia.meihe.ui.act.shop.order.OrderPayAct;
import com.valtavia.meihe.ui.act.user.RechargeAct;
import com.valtavia.meihe.ui.act.user.UserAct;
import com.valtavia.meihe.ui.fragment.shop.OrderPaySuccssFragment;
import com.valtavia.meihe.ui.fragment.user.RechargeSuccssFragment;
import com.valtavia.meihe.utils.pay.PayContact;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends ProAct implements IWXAPIEventHandler {

    /**
     * Created only on the SDK path, so it stays null when payType is 1.
     */
    private IWXAPI mWxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent dispatches the incoming intent to onReq or onResp on this activity.
        if (getPayType() == 2) {
            mWxapi = WXAPIFactory.createWXAPI(this, PayContact.Companion.getWEIXIN_APPID());
            mWxapi.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_pay_entry;
    }


    @Override
    protected void init() {
        setTitle("");

        // ORDER_TYPE 1 shows the recharge result and 2 shows the order result; any other value
        // adds no fragment.
        if (getPayType() == 1) { // 非微信SDK回调，直接展示支付结果
            if (PayContact.Companion.getORDER_TYPE() == 1) { // 充值
                addContainerFragement(R.id.pay_container, new RechargeSuccssFragment());
            } else if (PayContact.Companion.getORDER_TYPE() == 2) { // 商城订单
                // Only the order path also closes OrderPayAct; the recharge path does not.
                closeActivity(OrderPayAct.class);
                addContainerFragement(R.id.pay_container, new OrderPaySuccssFragment());
            }
        }
    }

    /**
     * 返回钱包页面
     */
    public void onBackWalletAction() {
        Bundle bundle = new Bundle();
        // UserAct receives showType 7 and a null userInfo.
        bundle.putInt("showType", 7);
        bundle.putSerializable("userInfo", null);
        onIntent(UserAct.class, bundle);
        closeActivity(RechargeAct.class);
        // The new screen is launched first, and this activity finishes 500 ms later via a Handler
        // on the current thread's looper.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                finish();
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * 查看订单
     */
    public void onQueryOrderAction() {
        Bundle bundle = new Bundle();
        bundle.putInt("afterType", 2);
        // The order to open comes from shared PayContact state, not from this intent.
        bundle.putInt("orderId", PayContact.Companion.getORDER_ID());
        onIntent(OrderDetailsAct.class, bundle);
        closeActivity(ShopDetailsNewAct.class);
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                finish();
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * 返回商城页面
     */
    public void onBackShopAction() {
        // Opens no new screen; it closes ShopDetailsNewAct and this activity.
        closeActivity(ShopDetailsNewAct.class);
        finish();
    }


    /**
     * 未传入支付方式时按微信SDK回调处理（2）
     */
    public int getPayType() {
        // Missing extras give 2, and an absent or zero payType also gives 2; payType 1 gives 1.
        // Any other nonzero value is returned unchanged, and neither onCreate nor init acts on it.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            return 2;
        } else {
            int payType = bundle.getInt("payType", 0);
            if (payType == 0) {
                return 2;
            } else {
                return payType;
            }
        }
    }

    /***
     * 微信SDK请求回调
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /***
     * 微信SDK回调接口
     */
    @Override
    public void onResp(BaseResp baseResp) {
        int result = baseResp.errCode;
        HHLog.w("微信支付结果：" + result);
        // Any other errCode matches no case, so nothing is shown and the activity stays open.
        switch (result) {
            case BaseResp.ErrCode.ERR_OK: // 支付成功
                // Uses the same ORDER_TYPE branching as init, including closing OrderPayAct for
                // orders.
                if (PayContact.Companion.getORDER_TYPE() == 1) {
                    addContainerFragement(R.id.pay_container, new RechargeSuccssFragment());
                } else if (PayContact.Companion.getORDER_TYPE() == 2) {
                    closeActivity(OrderPayAct.class);
                    addContainerFragement(R.id.pay_container, new OrderPaySuccssFragment());
                }
                break;

            case BaseResp.ErrCode.ERR_COMM: // 支付失败
                showToast("支付失败");
                finish();
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL: // 支付取消
                showToast("取消支付");
                finish();
                break;
        }
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }

}
