/*
 * Shared mutable payment state: PayUtils sets ORDER_TYPE and registers the WeChat API with
 * WEIXIN_APPID.
 */
package com.valtavia.meihe.utils.pay

/**
 * 支付状态：微信回调页（WXPayEntryActivity）据此显示结果
 */
class PayContact {
    companion object {
        var WEIXIN_APPID = "YOUR_WEIXIN_APP_ID"

        /** 1 充值 2 商城订单 */
        var ORDER_TYPE = 0

        /** 商城订单id，支付成功后“查看订单”用 */
        var ORDER_ID = 0
    }
}
