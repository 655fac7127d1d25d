/*
 * Posts a request body to a URL through OkGo, tagged with this controller, and forwards the
 * outcome to an optional IRequestCallback. On success it passes the reply's msg field and raw
 * body, on error it passes the body or message, and onRequestFinish follows either.
 */
package com.valtavia.meihe.controller

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.callback.IRequestCallback
import okhttp3.RequestBody
import org.json.JSONObject

abstract class BaseController {


    open fun onRequestAction(url: String, body: RequestBody?, callback: IRequestCallback?) {
        OkGo.post<String>(url)
                .tag(this)
                .upRequestBody(body)
                .execute(object : BaseCallback() {

                    override fun onSuccess(response: Response<String>) {
                        HHLog.e("$url>>>result：${response.body().toString()}")

                        val json = JSONObject(response.body())
                        // getInt and getString throw if code or msg is missing, so such replies
                        // never reach onRequestSuccess.
                        json.getInt("code")
                        val msg = json.getString("msg")
                        callback?.onRequestSuccess(msg, response.body())
                    }

                    override fun onError(response: Response<String>) {
                        HHLog.e("$url>>>onError：${response.message()}")

                        // Falls back from body to message to an empty string, so the callback
                        // never gets null.
                        callback?.onRequestError(response.body() ?: response.message() ?: "")
                    }

                    override fun onFinish() {
                        callback?.onRequestFinish()
                    }

                })
    }

}
