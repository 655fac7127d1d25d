/*
 * Reports an Alipay payment's outcome; a failure carries the parsed result.
 */
package com.valtavia.meihe.utils.pay.alipay

interface IAliPayCallback {
    fun aliPaySuccess()

    fun aliPayFail(result: AliPayResult)
}
