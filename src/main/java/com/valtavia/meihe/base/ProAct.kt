/*
 * Serves as a base screen that reads login, user, token, contact and city values through SPUtils,
 * asks for runtime permissions, shows a first-install agreement dialog, starts push and analytics
 * SDKs and sends HTTP requests. Every request goes through OkGo tagged with the activity, so
 * onCancelRequest drops all pending ones at once. onRequestAction screens the JSON code before
 * handing the body to an IRequestCallback, while both upload methods accept only code 200. Tapping
 * a title in the agreement dialog calls onLoadAuthInfoAction, which fetches the text through
 * onRequestAction and opens WebViewAct with it.
 */
package com.valtavia.meihe.base

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.library.BaseApp
import com.valtavia.library.base.BaseActivity
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.log.JsonFormat
import com.valtavia.library.utils.permission.PermissionInterceptor
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.ui.act.WebViewAct
import com.valtavia.meihe.ui.act.user.UserLoginAct
import com.valtavia.meihe.utils.CommonUtil
import com.valtavia.meihe.utils.dialog.AgreementDialog
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig

import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Implements OnPermissionCallback itself, so results of hasRequestPermissions arrive in onGranted
 * and onDenied below.
 */
abstract class ProAct : BaseActivity(), OnPermissionCallback {

    val isLogin: Boolean
        @JvmName("isLoginValue") get() = (SPUtils.get(Configs.BaseKey.isLogin, false) as Boolean)
    val uId: Int
        @JvmName("uIdValue") get() = (SPUtils.get(Configs.BaseKey.UID, -1) as Int)

    val token: String
        @JvmName("tokenValue") get() = (SPUtils.get(Configs.BaseKey.TOKEN, "") as String)

    val kefuMobile: String
        @JvmName("kefuMobileValue") get() = (SPUtils.get(Configs.BaseKey.KEFU_PHONE, "") as String)

    val locationCityName: String
        @JvmName("locationCityNameValue") get() = (SPUtils.get(Configs.BaseKey.CITY_NAME, "") as String)

    /** The same values in the getter form that most screens call. */
    fun isLogin() = isLogin
    fun getUId() = uId
    fun getToken() = token
    fun getKefuMobile() = kefuMobile
    fun getLocationCityName() = locationCityName
    fun getDeviceId_2() = deviceId_2

    /**
     * Stores the value that locationCityName reads back.
     */
    fun saveLocationCityName(cityName: String) {
        SPUtils.put(Configs.BaseKey.CITY_NAME, cityName)
    }

    val deviceId_2: String
        @JvmName("deviceId2Value") get() {
            // Removes every hyphen, so a device id of "ab-12-cd" becomes "ab12cd".
            return CommonUtil.getDeviceId(getContext()).replace("-".toRegex(), "")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * 是否拥有权限
     */
    fun isHasPermissions(permissions: Array<String>): Boolean {
        // Asks XXPermissions about a copy of the given array; the spread builds a new array.
        return XXPermissions.isGranted(this, arrayOf(*permissions))
    }


    /**
     * 请求权限
     */
    fun hasRequestPermissions(permissions: Array<String>) {

        // Passing this as the callback routes the outcome to onGranted or onDenied of this
        // activity.
        XXPermissions.with(this).permission(permissions).interceptor(PermissionInterceptor()).request(this)
    }


    /**
     * Does nothing here; subclasses can override it.
     */
    override fun onGranted(permissions: List<String>, all: Boolean) {

    }

    /**
     * Only logs the denial.
     */
    override fun onDenied(permissions: List<String>, never: Boolean) {
        HHLog.e("ProAct>>>>>>>>拒绝了权限")
    }

    /**
     * Drops trailing zeros and keeps at most two decimals, so "3.10" gives "3.1" and "5" gives
     * "5". Text that does not parse as a double gives "0". Locale.ROOT keeps '.' as the separator
     * whatever the device locale is.
     */
    fun stringToFormat(s: String): String {
        var result: String
        try {
            val number = s.toDouble()
            result = DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number)
        } catch (e: Exception) {
            result = "0"
        }

        return result
    }

    /**
     * The span offsets in isShowServiceAgreementDialog index into this text, so any edit here must
     * move them too.
     */
    private val mContents = "在使用前，请您务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：" +
            "为了向您提供内容分析等服务，我们需要收集您的设备信息、操作日志等个人信息。您可以在“手机设置”中查看、变更、删除个人信息" +
            "并管理您的授权。您可仔细阅读《用户协议》和《隐私政策》了解详细信息。\n" + "如您同意，请点击“同意”开始接受我们的服务。"

    /**
     * Shows the agreement dialog only while the first-install flag is still true. It returns that
     * flag.
     */
    fun isShowServiceAgreementDialog(callBack: AgreementDialog.OnClick): Boolean {
        // The flag lives in its own preferences file named FIRST_KEY and reads as true until it is
        // written.
        val sp = BaseApp.getApp().getSharedPreferences("FIRST_KEY", Context.MODE_PRIVATE)
        val isFirst = sp.getBoolean(Configs.BaseKey.isFirstInstall, true)
        HHLog.w("是否是第一次安装：$isFirst")
        // The method returns right after show(), before the user answers, so the caller learns the
        // choice only through callBack.
        if (isFirst) {
            //当前是第一次安装
            val agreementDialog = AgreementDialog(getContext(), object : AgreementDialog.OnClick {
                override fun click(view: View) {
                    // callBack runs before the flag is saved, for either button.
                    if (callBack != null) {
                        callBack!!.click(view)
                    }

                    // Cancel saves nothing, so the dialog appears again on the next call.
                    if (view.id == R.id.tv_cancel) {

                    } else if (view.id == R.id.tv_agree) {
                        //已同意协议 ， 下次则不需要显示
                        val edit = sp.edit()
                        edit.putBoolean(Configs.BaseKey.isFirstInstall, false)
                        // commit() writes synchronously, so the flag is stored before the click
                        // handler returns.
                        edit.commit()
                    }
                }
            })
            // Back presses and outside touches cannot dismiss the dialog.
            agreementDialog.setCancelable(false)
            agreementDialog.setCanceledOnTouchOutside(false)
            agreementDialog.show()

            // The cast throws if the dialog's layout has no tv_tips view.
            val tv_tips = agreementDialog.findViewById(R.id.tv_tips) as TextView
            val spannableString = SpannableString(mContents)

            // 《用户协议》
            spannableString.setSpan(object : ClickableSpan() {
                // Each span covers six characters at fixed offsets in mContents, 116 to 122 and
                // 123 to 129 with the end excluded. Six is the length of a bracketed title such as
                // 《用户协议》.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // This color is set after super, which applies the transparent link color, so
                    // the visible color here wins and the underline is removed.
                    ds.color = Color.parseColor("#01C3C5")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    // Type 1 matches neither branch in onLoadAuthInfoAction, so this page opens
                    // with content only and no title.
                    onLoadAuthInfoAction(1)
                }
            }, 116, 122, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // 《隐私政策》
            spannableString.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#01C3C5")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    onLoadAuthInfoAction(2)
                }
            }, 123, 129, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv_tips.movementMethod = LinkMovementMethod.getInstance()//不设置 没有点击事件
            tv_tips.setLinkTextColor(Color.parseColor("#00000000")) //链接颜色设为透明
            tv_tips.text = spannableString
        }
        return isFirst
    }

    /**
     * 友盟 , 推送 ,分享等配置
     */
    fun initSDK() {
        // UMeng starts first, then JPush; both use Apps.getApp() rather than this activity.
        initUMeng()
        initJPush()
    }


    /**
     * 友盟的配置
     */
    private fun initUMeng() {
        // Registers UMeng with channel "Umeng" and the phone device type, then the share
        // platforms. WeChat and QQ share files through the same FileProvider authority.
        UMConfigure.init(Apps.getApp(), "YOUR_UMENG_APPKEY"
                , "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "")
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET")
        PlatformConfig.setWXFileProvider("com.valtavia.meihe.fileprovider")
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")
        PlatformConfig.setQQFileProvider("com.valtavia.meihe.fileprovider")
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", "http://www.sina.com")
    }

    /**
     * 极光推送配置
     */
    private fun initJPush() {
        // Debug mode turns on verbose JPush logging.
        JPushInterface.setDebugMode(true)
        JPushInterface.init(Apps.getApp());
        //通知栏新API
        if (Build.VERSION.SDK_INT >= 26) {/*通知渠道*/
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 通知渠道的id
            val id = packageName
            // 用户看到的通知渠道的名字。
            val name = this@ProAct.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_HIGH //重要性级别
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.enableLights(true) // 闪光
            mChannel.lightColor = Color.RED //指示灯颜色
            mChannel.enableVibration(true) //震动
            mChannel.setShowBadge(true)
            // Times are in ms and alternate off and on, starting with off: wait 100, vibrate 200,
            // wait 300, vibrate 400, and so on.
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400) //震动的模式
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * 获取协议内容并跳转网页展示
     *
     * @param type 协议类型
     */
    fun onLoadAuthInfoAction(type: Int) {
        // The spinner is hidden in onRequestFinish here and again by onRequestAction's own
        // onFinish.
        showLoading("")
        val params = HashMap<String, String>()
        params["type"] = type.toString() + ""

        onRequestAction(HttpUrls.AUTH_INFO_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // A JSONException thrown here propagates into onRequestAction's try block. That
                // block catches it and calls onRequestError, which is empty here, so a missing
                // data or content field just ends the loading.
                val jsonObj = JSONObject(response)
                val data = jsonObj.getJSONObject("data")
                val tips = data.getString("content")
                val bundle = Bundle()
                bundle.putString("content", tips)
                // Only types 2 and 3 get a title; any other type passes only content.
                if (type == 2) {
                    //隐私协议
                    bundle.putString("title", "隐私政策")
                } else if (type == 3) {
                    //普通服务协议
                    bundle.putString("title", "服务协议")
                }
                onIntent(WebViewAct::class.java, bundle)
            }

            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * Posts body to url, tagged with this activity so onCancelRequest can drop it. With a null
     * callback the response is only logged, and onFinish still hides the loading view.
     */
    open fun onRequestAction(url: String, body: RequestBody?, callback: IRequestCallback?) {
        OkGo.post<String>(url).tag(this).upRequestBody(body).execute(object : BaseCallback() {

            override fun onSuccess(response: Response<String>) {
                // JSON formatting for the log runs on its own thread, off the callback thread.
                Thread { HHLog.e("$url>>>result：" + JsonFormat.format(response.body())) }.start()
                if (callback != null) {
                    try {
                        val jsonObject = JSONObject(response.body())
                        // optInt gives 0 when code is absent. A body without a code therefore
                        // reaches onRequestSuccess, like any code other than 201, 205 and 206.
                        val code = jsonObject.optInt("code")
                        val msg = jsonObject.optString("msg")
                        // For 201, msg is toasted and the callback gets neither success nor error,
                        // only onRequestFinish.
                        if (code == 201) {
                            showToast(msg)
                            return
                        }
                        // For 205 and 206, the message is shown, SPUtils.clear() runs and the
                        // login screen follows; the callback again gets only onRequestFinish.
                        if (code == 205 || code == 206) {
                            showToast(msg)
                            SPUtils.clear()
                            // Handler() binds to the calling thread's looper. UserLoginAct opens
                            // 1000 ms after the toast.
                            val handler = Handler()
                            handler.postDelayed({ onIntent(UserLoginAct::class.java) }, 1000)
                            return
                        }
                        // A body that is not valid JSON is caught below and passed on as an
                        // error.
                        callback.onRequestSuccess(msg, response.body())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        callback.onRequestError(response.body())
                    }

                }
            }

            override fun onError(response: Response<String>) {
                HHLog.e("$url>>>onError：" + response.message())
                if (callback != null) {
                    // A null body is treated as a network failure and only toasted; otherwise the
                    // raw body goes to onRequestError.
                    if (response.body() == null) {
                        showToast(resources.getString(R.string.network_error))
                    } else {
                        callback.onRequestError(response.body())
                    }
                }
            }

            // Runs after success or error, so the loading view is hidden for every sent request.
            override fun onFinish() {
                hideLoading()
                callback?.onRequestFinish()
            }
        })
    }

    /**
     * 上传图片
     */
    open fun onRequestUploadIMGAction(filePath: String, fileType: String, callback: IRequestCallback) {
        // A missing file toasts and returns before any request, so callback gets no calls at all,
        // not even onRequestFinish.
        val file = File(filePath)
        if (!file.exists()) {
            showToast("文件地址有误")
            return
        }
        val list = ArrayList<File>()
        list.add(file)
        val params = HttpParams()
        // fileType becomes the name of the multipart field that carries the single file.
        params.putFileParams(fileType, list)
        OkGo.post<String>(HttpUrls.UPLOAD_IMG_URL).params(params).tag(this).isMultipart(true)
                .execute(object : BaseCallback() {
                    override fun onSuccess(response: Response<String>) {
                        HHLog.e("上传文件：" + response.body())
                        try {
                            val jsonObject = JSONObject(response.body())
                            // getInt and getString throw when code or msg is absent, which sends
                            // the body to onRequestError. Only 200 reaches onRequestSuccess; other
                            // codes just toast msg, and the callback then gets only
                            // onRequestFinish.
                            val code = jsonObject.getInt("code")
                            val msg = jsonObject.getString("msg")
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

                    // Unlike onRequestAction, this does not call hideLoading, so any spinner shown
                    // beforehand must be hidden by the caller's onRequestFinish.
                    override fun onFinish() {
                        if (callback != null) {
                            callback.onRequestFinish()
                        }
                    }
                })
    }

    /**
     * 上传文件
     */
    open fun onRequestUploadFileAction(filePath: String, fileType: String, callback: IRequestCallback) {

        // Same flow as onRequestUploadIMGAction, including the early return on a missing file and
        // the code checks, but it posts to UPLOAD_FILE_URL.
        val file = File(filePath)
        if (!file.exists()) {
            showToast("文件地址有误")
            return
        }
        val list = ArrayList<File>()
        list.add(file)
        val params = HttpParams()
        params.putFileParams(fileType, list)
        OkGo.post<String>(HttpUrls.UPLOAD_FILE_URL).params(params).tag(this).isMultipart(true)
                .execute(object : BaseCallback() {
                    override fun onSuccess(response: Response<String>) {
                        HHLog.e("上传文件：" + response.body())
                        try {
                            val jsonObject = JSONObject(response.body())
                            // Missing code or msg throws, so the body goes to onRequestError; any
                            // code but 200 only toasts msg.
                            val code = jsonObject.getInt("code")
                            val msg = jsonObject.getString("msg")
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
                        if (callback != null) {
                            callback.onRequestFinish()
                        }
                    }
                })
    }

    /**
     * 取消当前请求
     */
    open fun onCancelRequest() {
        // Cancels every OkGo request tagged with this activity, which covers all three request
        // methods here; gc() is only a hint to the runtime.
        OkGo.getInstance().cancelTag(this)
        //执行内存回收
        Runtime.getRuntime().gc()
    }


}
