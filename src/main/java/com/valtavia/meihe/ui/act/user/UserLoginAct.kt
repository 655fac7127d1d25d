/*
 * Runs the login screen. A user who is already logged in is sent to the home tab. Anyone else
 * starts on the code-login fragment, and later fragments are swapped into the same container.
 * Third-party login goes through the UMeng share API. onLoginOtherAction sets up the SDK and picks
 * the platform, and authListener turns the platform reply into a type and an openId.
 * onOtherLoginAction then posts these to the server. A 200 reply saves the user's session in
 * SPUtils and opens the home tab. A 202 reply swaps in the phone-binding fragment, which gets the
 * type, openId and nickname kept in the fields. UMeng's auth results only arrive because
 * onActivityResult passes them on.
 */
package com.valtavia.meihe.ui.act.user

import android.content.Intent
import android.os.Handler
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.tab.HomeTabAct
import com.valtavia.meihe.ui.fragment.user.LoginBindPhoneFragment
import com.valtavia.meihe.ui.fragment.user.LoginCodeFragment
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import org.json.JSONObject

/**
 * des：登录
 */
class UserLoginAct : ProAct() {

    /**
     * Login platform type set from the auth reply: 1 for WeChat, 2 for QQ, 3 for any other
     * platform.
     */
    var mType: Int = 0
    /**
     * Kept with mType and mNickName so that a 202 reply can hand all three to
     * LoginBindPhoneFragment.
     */
    var mOpenId = ""
    var mNickName = ""


    override fun getLayoutId(): Int {
        return R.layout.act_login
    }

    override fun init() {
        hideToolbar()
        closeAllactivity(UserLoginAct::class.java)

        if (isLogin()) {
            onIntent(HomeTabAct::class.java)
            // The home tab is started at once, and this screen finishes 500 ms later.
            Handler().postDelayed({
                finish()
            }, 500)
        } else {
            addContainerFragement(R.id.content_container, LoginCodeFragment(false))
        }
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to UMShareAPI; without this, authListener is not called after the
        // platform app returns.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    fun onReplaceContainerFragement(fragment: ProFragment) {
        replaceContainerFragement(R.id.content_container, fragment)
    }

    /**
     * 登录成功
     */
    fun onLoginSuccess(userInfo: UserInfoResp) {
        //状态
        SPUtils.put(Configs.BaseKey.isLogin, true)
        // Sets the flag with this key to true, next to the login state.
        SPUtils.put(Configs.BaseKey.SHOP_TAB_REFRESH_AFTER_LOGIN, true)

        //用户手机号
        SPUtils.put(Configs.BaseKey.USER_PHONE, userInfo.mobile)
        //用户id
        SPUtils.put(Configs.BaseKey.UID, userInfo.uid)
        //用户token
        SPUtils.put(Configs.BaseKey.TOKEN, userInfo.token)
        //用户名
        SPUtils.put(Configs.BaseKey.USER_NAME, userInfo.username)
        //邀请码
        SPUtils.put(Configs.BaseKey.INVITE_CODE, userInfo.invit_code)
        //客服电话
        SPUtils.put(Configs.BaseKey.KEFU_PHONE, userInfo.kefu_mobile)

        //设置别名
        setJPushAlias()

        onIntent(HomeTabAct::class.java)
        Handler().postDelayed({
            finish()
        }, 500)
    }

    private fun setJPushAlias() {
        HHLog.w(">>>>>>>>设置别名：" + getDeviceId_2())
        // Registers the device id as the JPush alias, with 1000 as the request sequence number.
        JPushInterface.setAlias(this, 1000, getDeviceId_2())
    }

    /**
     * 第三方登录
     */
    fun onLoginOtherAction(vId: Int) {
        initSDK()
        val config = UMShareConfig()
        // Makes UMeng ask for authorization each time user info is requested.
        config.isNeedAuthOnGetUserInfo(true)
        UMShareAPI.get(this).shareConfig = config


        when (vId) {
            // The clicked view id chooses the platform; any id other than the QQ or WeChat ones
            // falls through to Weibo.
            R.id.linear_qq -> onQQAuthorizationAction()
            R.id.linear_wei -> onWeChatAuthorizationAction()
            else -> onSinaAuthorizationAction()
        }
    }

    /**
     * 微信登录授权
     */
    fun onWeChatAuthorizationAction() {
        // WeChat and Weibo stop with a toast when their app is missing; QQ logs the check and goes
        // on either way.
        val isWXinstall = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)
        HHLog.w("是否安装微信：$isWXinstall")

        if (!isWXinstall) {
            showToast("请下载微信APP")
        } else {
            showLoading("")
            UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener)
        }
    }

    /**
     * QQ 授权
     */
    fun onQQAuthorizationAction() {
        val isQQInstall = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.QQ)
        HHLog.w("是否安装QQ：$isQQInstall")
        showLoading("")
        UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, authListener)
    }

    /**
     * 新浪微博授权
     */
    fun onSinaAuthorizationAction() {
        val isSinaInstall = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.SINA)
        HHLog.w("是否安装微博：$isSinaInstall")

        if (!isSinaInstall) {
            showToast("请下载微博APP")
        } else {
            showLoading("")
            UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.SINA, authListener)
        }
    }

    /**
     * 授权监听
     */
    var authListener: UMAuthListener = object : UMAuthListener {
        /**
         * @desc 授权开始的回调
         * @param platform 平台名称
         */
        override fun onStart(platform: SHARE_MEDIA) {}

        /**
         * @desc 授权成功的回调
         * @param platform 平台名称
         * @param action 行为序号
         * @param data 用户资料返回
         */
        override fun onComplete(platform: SHARE_MEDIA, action: Int, data: Map<String, String>) {
            hideLoading()
            // Indexing the map gives null for a missing key, and toString turns that into the text
            // "null" instead of throwing.
            var openId = data["uid"].toString()
            val nickname = data["name"].toString()
            HHLog.w("授权成功：$openId")
            if (platform == SHARE_MEDIA.WEIXIN) {
                mType = 1
                // WeChat's openId comes from the "openid" key; QQ and Weibo keep the "uid" value
                // read above.
                openId = data["openid"].toString()
            } else if (platform == SHARE_MEDIA.QQ) {
                mType = 2
            } else {
                mType = 3
                //微博授权
            }
            // Hands off to the server request; the loading shown before authorization was hidden a
            // few lines above.
            onOtherLoginAction(mType, openId, nickname)
        }

        /**
         * @desc 授权失败的回调
         * @param platform 平台名称
         * @param action 行为序号
         * @param t 错误原因
         */
        override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
            HHLog.w("授权失败：" + t.message)
            showToast("授权失败")
            hideLoading()
        }

        /**
         * @desc 授权取消的回调
         * @param platform 平台名称
         * @param action 行为序号
         */
        override fun onCancel(platform: SHARE_MEDIA, action: Int) {
            showToast("取消授权")
            hideLoading()
        }
    }

    /**
     * 第三方登录请求
     */
    private fun onOtherLoginAction(type: Int, openId: String, nickName: String) {
        mType = type
        mNickName = nickName
        mOpenId = openId
        showLoading("")
        val map = HashMap<String, String>()
        map["three_type"] = mType.toString()
        map["username"] = nickName
        // The openId goes under a per-platform key: type 1 uses wx_openid, 2 uses qq_openid, and
        // anything else uses wb_openid.
        when (type) {
            1 -> {//微信
                map["wx_openid"] = openId
            }
            2 -> {//QQ
                map["qq_openid"] = openId
            }
            else -> {
                //微博
                map["wb_openid"] = openId
            }
        }
        map["phone_unique"] = getDeviceId_2()
        map["screen_type"] = "2"
        onRequestAction(HttpUrls.LOGIN_OTHER_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val code = json.getInt("code")
                // Only 200, 202 and 203 are handled; any other code only hides the loading in
                // onRequestFinish.
                when (code) {
                    200 -> {
                        showToast(msg)
                        val data = json.getString("data")
                        val resp = Gson().fromJson(data, UserInfoResp::class.java)
                        (getContext() as UserLoginAct).onLoginSuccess(resp)
                    }
                    // 202 opens the phone-binding step inside this screen's container, using the
                    // values saved in the fields at the start of this method.
                    202 -> {
                        //跳转绑定手机号界面
                        (getContext() as UserLoginAct).onReplaceContainerFragement(LoginBindPhoneFragment(mType, mOpenId, mNickName))
                    }
                    203 -> {
                        showToast(msg)
                    }
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }
}
