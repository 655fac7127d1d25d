/*
 * Base fragment that keeps login state, user data and the located city in SPUtils, checks and
 * requests permissions through XXPermissions, and posts JSON or multipart requests through OkGo.
 * Requests are tagged with the fragment, so onCancelRequest cancels them as a group. Replies are
 * JSON objects with "code" and "msg". In onRequestAction, code 201 only shows a toast. Codes 205
 * and 206 wipe all stored preferences and open the login screen after a delay. Every other code
 * goes to the callback. The upload path treats only 200 as success. The fragment is its own
 * permission callback, so subclasses receive results by overriding onGranted and onDenied.
 */
package com.valtavia.meihe.base

import android.os.Handler
import cn.jpush.android.api.JPushInterface
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.base.BaseFragment
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.log.JsonFormat
import com.valtavia.library.utils.permission.PermissionInterceptor
import com.valtavia.meihe.R
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.ui.act.user.UserLoginAct
import com.valtavia.meihe.utils.CommonUtil
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

abstract class ProFragment : BaseFragment(), OnPermissionCallback {

    /**
     * 是否已登录
     */
    fun isLogin(): Boolean {
        // False until a login has stored the flag; SPUtils.clear in the 205/206 branch resets it.
        return SPUtils.get(Configs.BaseKey.isLogin, false) as Boolean
    }

    fun getUId(): Int {
        return SPUtils.get(Configs.BaseKey.UID, -1) as Int
    }

    fun getToken(): String {
        return SPUtils.get(Configs.BaseKey.TOKEN, "") as String
    }

    /**
     * 保存个人昵称
     */
    fun setNickName(nickName: String) {
        SPUtils.put(Configs.BaseKey.USER_NAME, nickName)
    }

    /**
     * 保存个人头像
     */
    fun setUserHeader(headerUrl: String) {
        SPUtils.put(Configs.BaseKey.USER_HEADER, headerUrl)
    }


    fun getKefuMobile(): String {
        return SPUtils.get(Configs.BaseKey.KEFU_PHONE, "") as String
    }

    /**
     * 获取用户定位城市
     */
    fun getLocationCityName(): String {
        return SPUtils.get(Configs.BaseKey.CITY_NAME, "") as String
    }

    /**
     * 保存用户定位城市
     */
    fun saveLocationCityName(cityName: String) {
        SPUtils.put(Configs.BaseKey.CITY_NAME, cityName)
    }


    /**
     * 获取设备ID（去掉"-"）
     */
    fun getDeviceId(): String {
        // Removes every hyphen from the device id, e.g. "ab-12-cd" becomes "ab12cd".
        return CommonUtil.getDeviceId(context).replace("-", "")
    }


    /**
     * 判断是否有相关权限
     */
    fun isHasPermissions(permissions: Array<String>): Boolean {
        // requireContext throws IllegalStateException if the fragment is not attached.
        return XXPermissions.isGranted(requireContext(), permissions)
    }


    /**
     * 去申请相关权限
     */
    fun hasRequestPermissions(permissions: Array<String>) {
        // The result comes back to this fragment's onGranted or onDenied, because the fragment
        // itself is passed as the callback.
        XXPermissions.with(this)
            .permission(permissions)
            .interceptor(PermissionInterceptor()) /**自定义拦截器 */
            .request(this)
    }

    /**
     * Does nothing by default; subclasses override it to act once permissions are granted.
     */
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        HHLog.e("拒绝了权限")

    }


    /**
     * 打印是否开启通知栏权限
     */
    fun checkDialogNotificationStatus() {
        HHLog.e(">>>>>>>>是否开启通知" + JPushInterface.isNotificationEnabled(context))
    }


    /*将String转换为double,保留两位小数*/
    fun stringToFormat(s: String): String {
        var finalString = ""
        try {
            val douMoney = s.toDouble()
            // Locale.ROOT keeps "." as the decimal separator whatever the device locale is, so
            // "2.5" formats as "2.5", not "2,5".
            val dF = DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT))
            finalString = dF.format(douMoney)
        } catch (e: Exception) {
            finalString = "0"
        }
        return finalString
    }


    /**
     * 请求网络
     */
    open fun onRequestAction(url: String, body: RequestBody?, callback: IRequestCallback) {
        OkGo.post<String>(url)
            .tag(this)
            .upRequestBody(body)
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    // The body is pretty-printed and logged on a separate thread, so formatting a
                    // large reply does not hold up the callback thread.
                    Thread { HHLog.e("$url>>>result：" + JsonFormat.format(response.body())) }.start()
                    if (callback != null) {
                        try {
                            var jsonObject = JSONObject(response.body())
                            val code = jsonObject.getInt("code")
                            val msg = jsonObject.getString("msg")
                            // Unlike ProDialog, any code other than 201, 205 and 206 goes to
                            // onRequestSuccess, so a reply with code 500 still reaches it with its
                            // msg.
                            when (code) {
                                201 -> {
                                    //  参数错误 签名未通过
                                    showToast(msg)
                                }
                                205,
                                206 -> {
                                    showToast(msg)
                                    // Clears every stored preference, including the login flag,
                                    // uid and token. After this, isLogin returns false and
                                    // getToken returns "".
                                    SPUtils.clear()
                                    //  token 过期  或  账号异常   跳转去登录界面去登录
                                    Handler().postDelayed((Runnable {
                                        onIntent(UserLoginAct::class.java)
                                    }), 1000)

                                }
                                else -> {
                                    callback.onRequestSuccess(msg, response.body())
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // Reached when the body is not JSON or lacks "code" or "msg"; the raw
                            // body is passed on unchanged.
                            callback.onRequestError(response.body())
                        }
                    }
                }

                override fun onError(response: Response<String>) {
                    HHLog.e("$url>>>onError：" + response.message())
                    if (callback != null) {
                        // A null body means no server reply, so a generic network error toast is
                        // shown and onRequestError is skipped.
                        if (response.body() == null) {
                            showToast(resources.getString(R.string.network_error))
                        } else {
                            callback.onRequestError(response.body())
                        }
                    }
                }

                override fun onFinish() {
                    callback.onRequestFinish()
                }
            })
    }

    /**
     * Uploads one local file as a multipart form. fileType is the form field name, and the reply
     * is handled with the code == 200 rule.
     */
    open fun onRequestUploadFileAction(
        filePath: String,
        fileType: String,
        callback: IRequestCallback,
    ) {
        HHLog.e("上传文件地址：$filePath")
        val file = File(filePath)
        // Returns before any request is made, so the callback gets neither onRequestError nor
        // onRequestFinish for a missing file.
        if (!file.exists()) {
            showToast("文件地址有误")
            return
        }
        val files: MutableList<File> = ArrayList()
        files.add(file)
        val params = HttpParams()
        // The file is sent as a one-element list under the field named by fileType.
        params.putFileParams(fileType, files)
        OkGo.post<String>(HttpUrls.UPLOAD_IMG_URL)
            .params(params)
            .tag(this)
            .isMultipart(true)       // 强制使用  form格式表单提交   不会自动转json 编码格式是% 会出问题
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    HHLog.e("上传文件：" + response.body())
                    try {
                        var jsonObject = JSONObject(response.body())
                        val code = jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")

                        // Only code 200 reaches onRequestSuccess here; 205 and 206 get a toast but
                        // no logout.
                        if (code == 200) {
                            callback.onRequestSuccess(msg, response.body())
                        } else {
                            showToast(msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        callback.onRequestError(response.body())
                    }
                }

                override fun onError(response: Response<String>) {
                    HHLog.e("上传文件>>>onError：" + response.message())
                    if (callback != null) {
                        if (response.body() == null) {
                            showToast(resources.getString(R.string.network_error))
                        } else {
                            callback.onRequestError(response.body())
                        }
                    }
                }

                override fun onFinish() {
                    // The loading dialog is hidden here even though this method never shows it, so
                    // callers show it before uploading.
                    hideLoading()
                    callback?.onRequestFinish()
                }
            })
    }


    /**
     * 取消现在的网络请求
     */
    open fun onCancelRequest() {
        OkGo.getInstance().cancelTag(this)
        // Runs after cancelling to ask the runtime for a garbage collection; the JVM may ignore
        // the request.
        Runtime.getRuntime().gc()
    }

    /**
     * Fragment之间的嵌套跳转替换
     */
    fun replaceContainerFragement(layout: Int, fragment: BaseFragment) {
        // Replaces whatever sits in the layout container of this fragment's own FragmentManager.
        // The !! throws if the fragment has no manager. commit() schedules the change instead of
        // running it at once.
        fragmentManager!!.beginTransaction().replace(layout, fragment).commit()
    }


}
