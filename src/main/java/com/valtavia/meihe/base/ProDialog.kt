/*
 * Base class for dialogs that reads the stored user id and token, formats numeric strings, shows
 * and hides a shared loading dialog, and posts requests through OkGo. Each request is tagged with
 * the dialog instance, so onCancelRequest can cancel every request this dialog has started.
 * onRequestAction parses the reply as JSON with "code" and "msg" fields. A code of 200 goes to the
 * callback as a success, any other code only shows a toast, and a reply that cannot be parsed goes
 * to the callback as an error.
 */
package com.valtavia.meihe.base

import android.content.Context
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.loading.LoadingDialog
import com.valtavia.meihe.R
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

abstract class ProDialog(context: Context?) : BaseDialog(context) {

    fun getUId(): Int {
        // Returns -1 when no id is stored; the cast throws ClassCastException if the stored value
        // is not an Int.
        return SPUtils.get(Configs.BaseKey.UID, -1) as Int
    }

    fun getToken(): String {
        // Returns an empty string when no token is stored.
        return SPUtils.get(Configs.BaseKey.TOKEN, "") as String
    }


    /*将String转换为double,保留两位小数*/
    fun stringToFormat(s: String): String {
        var finalString = ""
        try {
            val douMoney = s.toDouble()
            // "0.##" keeps at most two decimals and drops trailing zeros, e.g. "3.456" gives
            // "3.46" and "3.10" gives "3.1".
            val dF = DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT))
            finalString = dF.format(douMoney)
        } catch (e: Exception) {
            finalString = "0"
        }
        return finalString
    }


    /**
     * 显示加载中dialog  可点击空白处取消
     * @param msg
     */
    open fun showLoading(msg: String) {
        // Touching outside the dialog and cancelling it are both allowed in this overload.
        LoadingDialog.show(context, msg, true, true)
    }

    /**
     * 显示加载中dialog
     * @param msg
     * @param isTOuchOut 是否可点击空白处取消
     */
    open fun showLoading(msg: String, isTOuchOut: Boolean, isCancel: Boolean) {
        LoadingDialog.show(context, msg, isTOuchOut, isCancel)
    }

    /**
     * 隐藏loadingdialog
     */
    open fun hideLoading() {
        LoadingDialog.dismiss(context)
    }


    /**
     * 请求网络
     */
    open fun onRequestAction(url: String, body: RequestBody?, callback: IRequestCallback?) {
        // Tagging with this dialog is what lets onCancelRequest find and cancel the call.
        OkGo.post<String>(url)
            .tag(this)
            .upRequestBody(body)
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    HHLog.e("$url>>>result：" + response.body().toString())
                    if (callback != null) {
                        try {
                            var jsonObject = JSONObject(response.body())
                            val code = jsonObject.getInt("code")
                            val msg = jsonObject.getString("msg")

                            // With code 200, msg and the raw body go to onRequestSuccess. With any
                            // other code the caller only sees onRequestFinish, because
                            // onRequestError is not called.
                            if (code == 200) {
                                callback.onRequestSuccess(msg, response.body())
                            } else {
                                showToast(msg)
                            }
                        } catch (e: JSONException) {
                            // A body with no "code" or "msg" ends here and is passed on as an error.
                            e.printStackTrace()
                            callback.onRequestError(response.body())
                        }
                    }
                }

                override fun onError(response: Response<String>) {
                    HHLog.e("$url>>>onError：" + response.message())
                    if (callback != null) {
                        // With no body there is nothing to pass on, so a generic network error
                        // toast is shown instead of calling onRequestError.
                        if (response.body() == null) {
                            showToast(context.resources.getString(R.string.network_error))
                        } else {
                            callback.onRequestError(response.body())
                        }
                    }
                }

                override fun onFinish() {
                    callback?.onRequestFinish()
                }
            })
    }


    /**
     * 取消现在的网络请求
     */
    open fun onCancelRequest() {
        // Cancels every pending OkGo request tagged with this dialog instance.
        OkGo.getInstance().cancelTag(this)
    }


}
