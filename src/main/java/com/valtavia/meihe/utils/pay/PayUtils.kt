package com.valtavia.meihe.utils.pay

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.utils.pay.alipay.AliPayUtils
import com.valtavia.meihe.utils.pay.alipay.IAliPayCallback
import org.json.JSONObject

/**
 * 发起第三方支付。orderType：1 充值 2 商城订单；payType：1 支付宝 2 微信
 */
class PayUtils(var mActivity: ProAct, var mOrderType: Int, var mCallback: IAliPayCallback) {

    /**
     * payInfo is the server's order string for Alipay, or for WeChat a JSON object with appid,
     * partnerid, prepayid, package, noncestr, timestamp and sign.
     */
    fun onPayAction(payType: Int, payInfo: String) {
        // The result screen reads the order type for both payment ways.
        PayContact.ORDER_TYPE = mOrderType
        if (payType == 1) {
            AliPayUtils(mActivity, mCallback).onAliPayAction(payInfo)
        } else if (payType == 2) {
            val json = JSONObject(payInfo)
            val req = PayReq()
            req.appId = json.getString("appid")
            req.partnerId = json.getString("partnerid")
            req.prepayId = json.getString("prepayid")
            req.packageValue = json.getString("package")
            req.nonceStr = json.getString("noncestr")
            req.timeStamp = json.getString("timestamp")
            req.sign = json.getString("sign")
            val api = WXAPIFactory.createWXAPI(mActivity, PayContact.WEIXIN_APPID)
            api.registerApp(PayContact.WEIXIN_APPID)
            api.sendReq(req)
        }
    }
}
