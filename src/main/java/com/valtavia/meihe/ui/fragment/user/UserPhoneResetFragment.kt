/*
 * Lets the user change the account's phone number: they type a new number, request an SMS code for
 * it, then submit the number and code together. A successful code request starts a one-second
 * TimingThread. On each tick, onLoading counts countTime down on the get-code button, greys it and
 * makes it unclickable until the count resets after 60 ticks. A successful change shows the server
 * message, and the host activity closes two seconds later. onDestroy cancels requests and discards
 * the timer.
 */
package com.valtavia.meihe.ui.fragment.user

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import org.json.JSONObject
import java.util.HashMap

/**
 *修改手机号
 */
class UserPhoneResetFragment(userInfo: UserInfoResp = UserInfoResp()): ProFragment(), TimingThread.ITimingThreadListener {

    /**
     * Created on the first successful code request and reused for later ones; set back to null in
     * onDestroy.
     */
    var mTiming: TimingThread? = null
    var mUserInfo: UserInfoResp = userInfo

    /**
     * Seconds shown on the get-code button; restored to 60 when it reaches zero or when the
     * fragment is destroyed.
     */
    var countTime = 60

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_phone_reset
    }

    override fun initView() {
        hideToolbar()
    }

    override fun initData() {
    }

    override fun initListener() {
        view!!.findViewById<RegularTextView>(R.id.tv_get_code).setOnClickListener {
            // Only emptiness of the trimmed text is checked before a code is requested.
            if (newPhoneText.isEmpty()) {
                showToast("请输入新手机号")
                return@setOnClickListener
            }
            getCodeAction()
        }

        view!!.findViewById<MediumTextView>(R.id.btn_complete).setOnClickListener {
            if (newPhoneText.isEmpty()) {
                showToast("请输入新手机号")
                return@setOnClickListener
            }

            if (codeText.isEmpty()) {
                showToast("请输入验证码")
                return@setOnClickListener
            }
            onResetPhoneAction()
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * Read from the input on every access and trimmed, so each request sends whatever the field
     * holds at that moment.
     */
    private val newPhoneText: String
        get() = view!!.findViewById<BoldEditView>(R.id.text_account).text.toString().trim()

    private val codeText: String
        get() = view!!.findViewById<BoldEditView>(R.id.et_code).text.toString().trim()

    /**
     * 获取短信验证码
     */
    private fun getCodeAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["mobile"] = newPhoneText
        // The code request sends only the new number and a fixed type of 4, with no uid or token.
        map["type"] = "4"
        onRequestAction(HttpUrls.CODE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The timer is created only once, so a later successful request reuses it and
                // calls startThread again.
                if (mTiming == null) {
                    mTiming = TimingThread()
                    mTiming?.setThreadDelayMillis(1000)
                    mTiming?.setLoadListener(this@UserPhoneResetFragment)
                }
                mTiming?.startThread()
            }

            override fun onRequestFinish() {
                hideLoading()
            }
            override fun onRequestError(response: String) {

            }
        })
    }

    /**
     * 修改用户手机号码
     */
    private fun onResetPhoneAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["new_mobile"] = newPhoneText
        map["yzm"] = codeText

        onRequestAction(HttpUrls.USER_RESET_PHONE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The parsed code is discarded; the call still throws a JSONException if code is
                // missing or not an integer, which skips the toast and the close.
                JSONObject(response).getInt("code")
                showToast(msg)
                // The host activity closes two seconds after success. Nothing happens if context is
                // no longer a ProAct by then.
                Handler().postDelayed({
                    (context as? ProAct)?.finish()
                }, 2000)
            }
            override fun onRequestError(response: String) {

            }
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * 加载时回调
     */
    override fun onLoading() {
        // The decrement comes before the display, so the first tick shows 59S and the sixtieth
        // tick reaches 0.
        countTime--
        view!!.findViewById<RegularTextView>(R.id.tv_get_code).text = countTime.toString() + "S"
        view!!.findViewById<RegularTextView>(R.id.tv_get_code).isClickable = false
        view!!.findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundColor(Color.parseColor("#d2d2d2"))
        // At zero the button gets back the resend text, its clickable state and the theme
        // background, and the counter is reset before the thread is stopped.
        if (countTime == 0) {
            countTime = 60
            view!!.findViewById<RegularTextView>(R.id.tv_get_code).text = "重新发送"
            view!!.findViewById<RegularTextView>(R.id.tv_get_code).isClickable = true
            view!!.findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_button_theme)
            mTiming!!.stopThread()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        // Resetting countTime and nulling the timer return the fragment to its initial state.
        if(mTiming!=null){
            countTime = 60
            mTiming?.stopThread()
            mTiming = null
        }
    }
}
