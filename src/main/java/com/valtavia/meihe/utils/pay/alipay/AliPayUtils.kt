/*
 * Runs an Alipay payment on a worker thread and reports the outcome to a callback on the main
 * thread. onAliPayAction passes the order string to PayTask.payV2 and posts the result map to the
 * handler. The handler calls aliPaySuccess for status "9000" and aliPayFail for any other status.
 */
package com.valtavia.meihe.utils.pay.alipay

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.base.ProAct

class AliPayUtils(var mCurtActivity: ProAct, callBack: IAliPayCallback) {
    var ICallback: IAliPayCallback = callBack
    var PAY_MESSAGE_CODE = 10000

    /**
     * Bound to the main looper, so the callbacks run on the UI thread even though payV2 does not.
     */
    var handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            HHLog.w("支付宝支付结果：$msg")
            // Messages with any other what value are ignored.
            if (msg.what == PAY_MESSAGE_CODE) {
                val result =
                    AliPayResult(msg.obj as Map<String?, String?>)
                val resultStatus: String = result.resultStatus
                // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                if (TextUtils.equals(resultStatus, "9000")) {
                    ICallback?.aliPaySuccess()
                } else {
                    ICallback?.aliPayFail(result)
                }
            }
        }

    }

    fun onAliPayAction(orderInfo: String) {
        val runt = Runnable {
            val alipay = PayTask(mCurtActivity)
            // payV2 blocks until the payment flow ends, which is why it runs on its own thread.
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = PAY_MESSAGE_CODE
            msg.obj = result
            handler.sendMessage(msg)
        }

        // 必须异步调用
        Thread(runt).start()
    }
}
