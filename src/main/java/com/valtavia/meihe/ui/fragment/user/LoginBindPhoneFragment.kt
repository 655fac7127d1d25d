/*
 * Binds a third-party social login account to a phone number using an SMS code, then either logs
 * the user in or hands off to a profile screen. Requesting a code posts the phone number to
 * CODE_URL and, on success, starts a TimingThread that calls onLoading once a second to run a
 * 60-second countdown on the code button. Login posts the phone, code, nickname, device id and the
 * openId, under a key chosen by mType, then branches on the server's result code. The countdown
 * state lives in mTiming and countTime and is reset in onDestroy.
 */
package com.valtavia.meihe.ui.fragment.user

import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.user.UserLoginAct
import kotlinx.android.synthetic.main.fragment_login_bind_phone.*

import org.json.JSONObject

/**
 * @Description 绑定手机号
 */
class LoginBindPhoneFragment : ProFragment, TimingThread.ITimingThreadListener {

    lateinit var mOpenId: String//openId
    /**
     * Only 1 and 2 are tested; every other value, including 0 from the no-argument constructor,
     * sends the openId as wb_openid.
     */
    var mType: Int = 0//1：微信登录2：QQ登录3：微博登录
    lateinit var mNickName: String//昵称

    var mTiming: TimingThread? = null //定时加载线程
    /**
     * Seconds left on the code button; it counts down once per timer tick and is set back to 60
     * when it reaches zero or the fragment is destroyed.
     */
    var countTime: Int = 60

    /**
     * Gives type 0 with an empty openId and nickname, so a login from this instance sends
     * wb_openid with an empty value.
     */
    constructor() : this(0, "", "")

    constructor(type: Int, openId: String, nickName: String) {
        mType = type
        mOpenId = openId
        mNickName = nickName
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_login_bind_phone
    }

    override fun initData() {

    }

    override fun initView() {
        hideToolbar()
    }

    override fun initListener() {
        tv_get_code.setOnClickListener(onCodeListener)
        btn_login.setOnClickListener(onLoginListener)
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private val onCodeListener = View.OnClickListener {
        onCodeClicked(it)
    }

    private val onLoginListener = View.OnClickListener {
        onLoginClicked(it)
    }

    private fun onCodeClicked(v: View) {
        if (getPhoneText().isEmpty()) {
            showToast("请输入手机号码")
            return
        }
        getCodeAction()
    }

    private fun onLoginClicked(v: View) {
        if (getPhoneText().isEmpty()) {
            showToast("请输入手机号码")
            return
        }
        if (getCodeText().isEmpty()) {
            showToast("请输入验证码")
            return
        }
        onLoginAction()
    }

    private fun getPhoneText(): String {
        return text_account.text.toString().trim()
    }

    private fun getCodeText(): String {
        return et_code.text.toString().trim()
    }

    private fun getCodeAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["mobile"] = getPhoneText()
        map["type"] = "1"
        onRequestAction(HttpUrls.CODE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The timer is built once and reused, so later successful code requests only
                // restart it; its listener is this fragment, so each tick lands in onLoading.
                if (mTiming == null) {
                    mTiming = TimingThread()
                    mTiming!!.setThreadDelayMillis(1000)
                    mTiming!!.setLoadListener(this@LoginBindPhoneFragment)
                }
                mTiming!!.startThread()
            }

            override fun onRequestError(response: String) {

            }
        })
    }

    private fun onLoginAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["mobile"] = getPhoneText()
        map["yzm"] = getCodeText()
        map["nickname"] = mNickName
        if (mType == 1) {
            map["wx_openid"] = mOpenId
        } else if (mType == 2) {
            map["qq_openid"] = mOpenId
        } else {
            map["wb_openid"] = mOpenId
        }
        map["phone_unique"] = getDeviceId()
        map["screen_type"] = "2"
        onRequestAction(HttpUrls.LOGIN_CODE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestSuccess(msg: String, response: String) {
                val jsObj = JSONObject(response)
                val code = jsObj.getInt("code")
                // Every result except 203 stops the countdown; a 203 result only shows the message
                // and leaves the countdown running.
                if (mTiming != null && code != 203) {
                    mTiming!!.stopThread()
                }
                when (code) {
                    // Parses the data object into UserInfoResp and passes it to the host, which is
                    // cast to UserLoginAct, so any other host activity would fail here.
                    200 -> {
                        showToast(msg)
                        val userResp = Gson().fromJson(jsObj.getString("data"), UserInfoResp::class.java)
                        (context as UserLoginAct).onLoginSuccess(userResp)
                    }
                    // The profile screen is opened with uid -1; the 204 branch passes the uid read
                    // from data instead.
                    202 -> {
                        (context as UserLoginAct).onReplaceContainerFragement(UserInformationFragment(getPhoneText(), mType, mOpenId, mNickName, -1))
                    }
                    203 -> {
                        showToast(msg)
                    }
                    204 -> {
                        val dataJSON = jsObj.getJSONObject("data")
                        val nUid = dataJSON.getInt("uid")
                        (context as UserLoginAct).onReplaceContainerFragement(UserInformationFragment(getPhoneText(), mType, mOpenId, mNickName, nUid))
                    }
                }
            }

            override fun onRequestError(response: String) {

            }
        })
    }

    /**
     * Called on each tick. For example, the first tick takes countTime from 60 to 59, shows "59S",
     * greys the button and disables it. After 60 ticks it reaches 0, which restores the resend
     * text, the click state and the theme background, resets the count and stops the thread.
     */
    override fun onLoading() {
        countTime--
        tv_get_code.text = "$countTime" + "S"
        tv_get_code.isClickable = false
        tv_get_code.setBackgroundColor(Color.parseColor("#d2d2d2"))
        if (countTime == 0) {
            countTime = 60
            tv_get_code.text = "重新发送"
            tv_get_code.isClickable = true
            tv_get_code.setBackgroundResource(R.drawable.base_button_theme)
            mTiming!!.stopThread()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled first, so their callbacks do not touch the views after
        // destroy. Dropping the timer and resetting the count means the next instance counts down
        // from 60.
        onCancelRequest()
        if (mTiming != null) {
            countTime = 60
            mTiming!!.stopThread()
            mTiming = null
        }
    }

}
