/*
 * Builds the account settings screen: it shows whether third-party accounts are bound, shows the
 * support number and cache size, and offers password and phone edits, agreement pages, feedback,
 * account deletion and logout. The user record comes from the launching intent or from a user-info
 * request, and showUserInfo renders it and stores it in mUserInfo. Every network action goes
 * through the base class's onRequestAction with a callback that hides the loading indicator on
 * finish. Binding is a two-step flow: a row click sets mPlatform and starts the social SDK's
 * authorization, then authListener passes the obtained id to onBindOrUnbundAction. After a
 * successful bind or unbind, the user info is reloaded so the labels refresh.
 */
package com.valtavia.meihe.ui.act.user

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.google.gson.Gson
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.WebViewAct
import com.valtavia.meihe.utils.CallPhoneUtil
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.valtavia.meihe.utils.helper.DataCleanHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import org.json.JSONObject

/**
 * The click handlers read mUserInfo, so they return early until showUserInfo has stored a record.
 */
class UserSettingAct : ProAct() {
    /**
     * Holds the last record passed to showUserInfo. It is also handed to UserAct as a Serializable
     * extra.
     */
    private var mUserInfo: UserInfoResp? = null
    /**
     * Platform code of the last bind row tapped: 1 WeChat, 2 QQ, 3 Weibo. It is sent as dx_type,
     * so it must be set before authorization or unbind starts.
     */
    private var mPlatform = 0
    /**
     * Filled only by a WeChat authorization and read only when mPlatform is 1, so it goes with the
     * WeChat openid in the same bind request.
     */
    private var unionid = ""

    override fun init() {
        setTitle("设置")
        initRefreshView()
        // All three bind rows, with the WeChat and Weibo divider lines, start hidden here, and
        // nothing in this class shows them again.
        findViewById<View>(R.id.bind_wx_layout).visibility = View.GONE
        findViewById<View>(R.id.wei_line).visibility = View.GONE
        findViewById<View>(R.id.bind_wb_layout).visibility = View.GONE
        findViewById<View>(R.id.wb_line).visibility = View.GONE
        findViewById<View>(R.id.bind_qq_layout).visibility=View.GONE
    }

    private fun initRefreshView() {
        val smartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        smartRefreshLayout.setEnableLoadMore(false)
        // Pull-to-refresh reloads the user info. Each request callback calls finishRefresh to stop
        // the spinner.
        smartRefreshLayout.setOnRefreshListener { onLoadUserInfoAction() }
    }


    override fun initListener() {
        findViewById<View>(R.id.pwd_layout).setOnClickListener {

            // The elvis returns from the listener when mUserInfo is null, so UserAct never gets a
            // missing record. Edit type 1 goes with the password row and 2 with the mobile row
            // below.
            mUserInfo?.setEditType(1) ?: return@setOnClickListener
            val bundle = Bundle()
            bundle.putInt("showType", 10)
            bundle.putSerializable("userInfo", mUserInfo)
            // Both edit rows use request code 9999, and onActivityResult reloads user info for
            // that code whatever the result code is.
            onIntentForResult(UserAct::class.java, bundle, 9999)
        }
        findViewById<View>(R.id.mobile_layout).setOnClickListener {
            mUserInfo?.setEditType(2) ?: return@setOnClickListener
            val bundle = Bundle()
            bundle.putInt("showType", 10)
            bundle.putSerializable("userInfo", mUserInfo)
            onIntentForResult(UserAct::class.java, bundle, 9999)
        }
        findViewById<View>(R.id.bind_wx_layout).setOnClickListener {
            mPlatform = 1
            // An empty openid means this platform is unbound, so the tap authorizes and binds. A
            // non-empty openid means the tap asks to unbind.
            val wx_openid = mUserInfo?.wx_openid ?: return@setOnClickListener
            if (wx_openid.isEmpty()) {
                // Authorization is refused when the app is not installed. The QQ row below does
                // not make this check.
                val bool = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)
                HHLog.w("是否安装微信：$bool")
                if (!bool) {
                    showToast("请下载微信APP")
                    return@setOnClickListener
                }
                showLoading("")
                // The loading indicator stays up until authListener hides it on complete, error or
                // cancel.
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener)
            } else {
                // Unbind uses the mPlatform value set at the top of this listener.
                unBundTips()
            }
        }
        findViewById<View>(R.id.bind_wb_layout).setOnClickListener {
            mPlatform = 3
            val wb_openid = mUserInfo?.wb_openid ?: return@setOnClickListener
            if (wb_openid.isEmpty()) {
                val bool = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.SINA)
                HHLog.w("是否安装微博：$bool")
                if (!bool) {
                    showToast("请下载微博APP")
                    return@setOnClickListener
                }
                showLoading("")
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.SINA, authListener)
            } else {
                unBundTips()
            }
        }
        findViewById<View>(R.id.bind_qq_layout).setOnClickListener {
            mPlatform = 2
            val qq_openid = mUserInfo?.qq_openid ?: return@setOnClickListener
            if (qq_openid.isEmpty()) {
                showLoading("")
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, authListener)
            } else {
                unBundTips()
            }
        }
        findViewById<View>(R.id.service_layout).setOnClickListener { loadAuthInfoAction(1) }
        findViewById<View>(R.id.policy_layout).setOnClickListener { loadAuthInfoAction(2) }
        findViewById<TextView>(R.id.text_kefu_moblie).setOnClickListener {
            // The call dialog only opens once CALL_PHONE is granted. Otherwise the request result
            // arrives in onGranted or onDenied.
            if (isHasPermissions(arrayOf(Manifest.permission.CALL_PHONE))) {
                showCallPhoneDialog()
            } else {
                hasRequestPermissions(arrayOf(Manifest.permission.CALL_PHONE))
            }
        }
        // Switching off only shows a confirmation. Cancel puts the switch back on, and confirm
        // leaves it off with no further action here.
        findViewById<Switch>(R.id.switch_push).setOnCheckedChangeListener { _, b ->
            if (!b) {
                val dialog = TipsDialog(
                    getContext(),
                    object : TipsDialog.OnClick {
                        override fun click(view: View) {
                            if (view.id == R.id.tv_cancel) {
                                // Setting isChecked to true fires this listener again with b true,
                                // which the if skips, so no second dialog appears.
                                findViewById<Switch>(R.id.switch_push).isChecked = true
                            }
                        }
                    })
                dialog.show()
                dialog.setTips("关闭后将无法接收到平台推送的通知！！！")
                dialog.setCancelText("取消")
                dialog.setConfirmText("关闭")
            }
        }
        findViewById<View>(R.id.feedback_layout)
            .setOnClickListener { onIntent(UserFeedbackAct::class.java) }
        findViewById<View>(R.id.del_layout).setOnClickListener {
            val dialog = TipsDialog(
                getContext(),
                object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        if (view.id == R.id.tv_confirm) {
                            onDeleteAccountAction()
                        }
                    }
                })
            dialog.show()
            dialog.setTipsTitle("账号注销")
            dialog.setTips("注销后美禾所有该账号对应行为和内容都将清空，不可恢复，是否注销账号")
            dialog.setCancelText("不注销")
            dialog.setConfirmText("注销")
        }
        findViewById<MediumTextView>(R.id.btn_login_out).setOnClickListener {
            val dialog = TipsDialog(
                getContext(),
                object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        // In this dialog the cancel button is the one labelled to log out, and the
                        // confirm button keeps the user here, so logout runs on tv_cancel.
                        if (view.id == R.id.tv_cancel) {
                            loginOutToLoginAction()
                        }
                    }
                })
            dialog.show()
            dialog.setTips("确定要退出登录吗？")
            dialog.setCancelText("退出")
            dialog.setConfirmText("再看看")
        }
        findViewById<TextView>(R.id.text_cache).setOnClickListener {
            // The cache is cleared right away. The new size is read and shown after a 1000 ms
            // delay, and the loading indicator stays up until then.
            showLoading("",false,true)
            DataCleanHelper.clearAllCache(getContext())
            Handler().postDelayed({
                showToast("清除完成")
                hideLoading()
                val cache = totalCache
                HHLog.w("清除后缓存大小：$cache")
                findViewById<TextView>(R.id.text_cache).setText(cache)
            }, 1000)
        }
    }

    override fun initData() {
        // An intent extra avoids a request. Without one, the record is fetched from the server.
        mUserInfo = getUserInfo()
        if (mUserInfo == null) {
            onLoadUserInfoAction()
        } else {
            showUserInfo(mUserInfo)
        }
    }

    fun loginOutToLoginAction() {
        // The city name is read before SPUtils.clear() wipes stored preferences, then written
        // back, so the saved location survives logout.
        val cityname=getLocationCityName()
        SPUtils.clear()
        saveLocationCityName(cityname)
        onIntent(UserLoginAct::class.java)
        // The login screen is started first, and this activity finishes 500 ms later.
        Handler().postDelayed({ finish() }, 500)
    }

    private fun getUserInfo(): UserInfoResp? {
        // Returns null when there are no extras or no userInfo entry. A value of another type
        // would fail at the cast below.
        val bun = intent.extras ?: return null
        val obj = bun.getSerializable("userInfo") ?: return null
        return obj as UserInfoResp
    }

    private fun showUserInfo(userinfo: UserInfoResp?) {
        if (userinfo == null) {
            showToast("会员信息有误")
            return
        }
        mUserInfo = userinfo
        // Each label reads as bound when that platform's openid is non-empty. The same emptiness
        // test in the click handlers decides between bind and unbind.
        findViewById<MediumTextView>(R.id.text_bind_wx).text =
            if (userinfo.wx_openid.isEmpty()) "未绑定" else "已绑定"
        findViewById<MediumTextView>(R.id.text_bind_wb).text =
            if (userinfo.wb_openid.isEmpty()) "未绑定" else "已绑定"
        findViewById<MediumTextView>(R.id.text_bind_qq).text =
            if (userinfo.qq_openid.isEmpty()) "未绑定" else "已绑定"
        findViewById<TextView>(R.id.text_kefu_moblie).text = getKefuMobile()
        // The size comes from totalCache and is an empty string if measuring failed.
        val cache = totalCache
        HHLog.w("清除前缓存大小：$cache")
        findViewById<TextView>(R.id.text_cache).text = cache
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_user_setting
    }

    /**
     * The dialog opens straight after the grant, so the user does not have to tap the number
     * again.
     */
    override fun onGranted(permissions: List<String>, all: Boolean) {
        super.onGranted(permissions, all)
        showCallPhoneDialog()
    }

    override fun onDenied(permissions: List<String>, never: Boolean) {
        super.onDenied(permissions, never)
        showToast("电话权限获取失败，无法拨打电话")
    }

    private fun showCallPhoneDialog() {
        val dialog = TipsDialog(
            getContext(),
            object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if (view.id == R.id.tv_confirm) { //拨打电话
                        CallPhoneUtil.callPhoneToDial(getContext(), getKefuMobile())
                    }
                }
            })
        dialog.show()
        dialog.setTipsTitle("客服热线")
        dialog.setTips(getKefuMobile())
        dialog.setCancelText("取消")
        dialog.setConfirmText("确认")
    }

    /**
     * Confirming calls onBindOrUnbundAction with an empty id, which selects unbind for the
     * platform in mPlatform.
     */
    private fun unBundTips() {
        val dialog = TipsDialog(
            getContext(),
            object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if (view.id == R.id.tv_confirm) {
                        onBindOrUnbundAction("")
                    }
                }
            })
        dialog.show()
        dialog.setTips("确定要解除绑定吗？")
        dialog.setCancelText("取消")
        dialog.setConfirmText("解绑")
    }

    /**
     * A getter, so every read measures the cache again. Any exception is printed and yields an
     * empty string.
     */
    private val totalCache: String
        get() {
            var cache = ""
            try {
                cache = DataCleanHelper.getTotalCacheSize(getContext())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return cache
        }

    /**
     * 获取用户信息
     */
    private fun onLoadUserInfoAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        onRequestAction(HttpUrls.USER_INFO_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // Expects the response JSON as data.userinfo, where userinfo is a JSON string
                    // that Gson maps to UserInfoResp. A missing key throws a JSONException here.
                    val result = JSONObject(response).getJSONObject("data")
                    val userinfo: UserInfoResp =
                        Gson().fromJson(result.getString("userinfo"), UserInfoResp::class.java)
                    showUserInfo(userinfo)
                }

                override fun onRequestError(response: String) {}
                // Runs for the pull-to-refresh path and for direct loads, so the indicator and any
                // refresh spinner both stop.
                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                }
            })
    }

    /**
     * 获取授权信息
     */
    private fun loadAuthInfoAction(type: Int) {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        // Type 1 fetches the service agreement and type 2 the privacy policy, matching the two row
        // listeners.
        map["type"] = type.toString()
        onRequestAction(HttpUrls.AUTH_INFO_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val result = JSONObject(response).getJSONObject("data")
                    val content = result.getString("content")
                    val bundle = Bundle()
                    bundle.putString("content", content)
                    // The title is chosen from the same type. Any other value opens WebViewAct
                    // with no title extra.
                    if (type == 2) {
                        bundle.putString("title", "隐私政策")
                    } else if (type == 1) {
                        bundle.putString("title", "服务协议")
                    }
                    onIntent(WebViewAct::class.java, bundle)
                }

                // A failed request does nothing here except the cleanup in onRequestFinish.
                override fun onRequestError(response: String) {}
                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                }
            })
    }

    /**
     * 绑定解绑定
     */
    private fun onBindOrUnbundAction(openId: String) {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // uid and token identify the user, and dx_type tells the server which platform the request
        // is for.
        map["dx_type"] = mPlatform.toString()
        // Example: unBundTips passes "" and sends type 1 (unbind). authListener passes an openid
        // and sends type 2 (bind) with a platform-specific id field.
        if (openId.isEmpty()) {
            map["type"] = "1" //解绑
        } else {
            map["type"] = "2"
            // WeChat sends unionid and app_wxopenid, and QQ sends qq_openid. Any other mPlatform
            // value, in practice 3, sends wb_openid.
            if (mPlatform == 1) {
                map["unionid"] = unionid
                map["app_wxopenid"] = openId
            } else if (mPlatform == 2) {
                map["qq_openid"] = openId
            } else {
                map["wb_openid"] = openId
            }
        }
        onRequestAction(HttpUrls.USER_BIND_PLATFORM_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    val result = JSONObject(response)
                    // Reloading the user info updates the labels and mUserInfo, so the next tap on
                    // the same row takes the opposite branch.
                    onLoadUserInfoAction()
                }

                override fun onRequestError(response: String) {}
                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * 注销账号
     */
    fun onDeleteAccountAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        onRequestAction(HttpUrls.ACCOUNT_DELETE_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val result = JSONObject(response)
                    showToast(msg)
                    // After deletion, the local logout runs, which clears preferences except the
                    // city and opens the login screen.
                    loginOutToLoginAction()
                }

                override fun onRequestError(response: String) {}
                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * A single listener serves all three platforms. The platform argument decides which keys of
     * the SDK's result map are read.
     */
    var authListener: UMAuthListener = object : UMAuthListener {
        override fun onStart(platform: SHARE_MEDIA) {}
        override fun onComplete(
            platform: SHARE_MEDIA,
            action: Int,
            data: MutableMap<String, String>
        ) {
            HHLog.w(">>三方授权>>>>>>>>>>>>>>>>" + data.toString())
            hideLoading()
            // For QQ and Weibo the id comes from uid. WeChat below replaces it with openid and
            // also stores unionid for the bind request.
            var openid = data["uid"].toString()
            val name = data["name"].toString()
            if (platform === SHARE_MEDIA.WEIXIN) {
                openid = data["openid"].toString()
                unionid = data["unionid"].toString()
            }
            HHLog.w("授权成功：$openid")
            // Passes the id to onBindOrUnbundAction, which builds the bind request, using
            // mPlatform from the row tap.
            onBindOrUnbundAction(openid)
        }

        // Error and cancel both clear the loading indicator but leave mPlatform as it is. It is
        // set again on the next row tap.
        override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
            HHLog.w("授权失败：" + t.message)
            showToast("授权失败")
            hideLoading()
        }

        override fun onCancel(platform: SHARE_MEDIA, action: Int) {
            showToast("取消授权")
            hideLoading()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The share SDK gets every activity result so its authorization flow can complete and call
        // authListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9999) { //刷新数据
            onLoadUserInfoAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after the superclass teardown and asks the base class to cancel outstanding
        // requests started from this screen.
        onCancelRequest()
    }
}
