/*
 * Checks the account's current phone by SMS code before a password or phone change. The mobile
 * number from mUserInfo is shown and used to request a code. After a successful request, a
 * TimingThread ticking every second drives a 60-second countdown on the code button. Next posts
 * uid, token, the old mobile and the code. On success, the code is stored in mUserInfo and the
 * flow moves to the password-setting or phone-reset fragment, chosen by edit type. countTime and
 * mTiming are shared by the request callback, the tick callback and onDestroy.
 */
package com.valtavia.meihe.ui.fragment.user

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import kotlinx.android.synthetic.main.fragment_user_setting_verify.*

class SettingVerifyFragment(userInfo: UserInfoResp = UserInfoResp()) : ProFragment(), TimingThread.ITimingThreadListener{

    // Passed on to the next fragment after verification, carrying the entered code with it.
    var mUserInfo = userInfo
    // Seconds remaining. It is decremented before display, so the first tick shows 59S. On the
    // tick that reaches 0, "0S" is replaced at once by the resend label, and the counter goes back
    // to 60.
    var countTime = 60
    // Created on the first successful code request and reused for later ones; set back to null in
    // onDestroy.
    var mTiming: TimingThread? = null

    //验证码
    private var onCodeListener = View.OnClickListener {
        // text_account is prefilled in initView from mUserInfo.getMobile(), so this is empty when
        // the user info has no mobile.
        if (getPhoneText().isEmpty()){
            showToast("请输入手机号码")
            return@OnClickListener
        }
        getCodeAction()
    }

    override fun initView() {
        hideToolbar()
        text_account.text = mUserInfo.getMobile()
    }

    override fun initListener() {
        tv_get_code.setOnClickListener(onCodeListener)
        btn_next.setOnClickListener {
            onVerifyCodeAction()
        }
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_setting_verify
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun getPhoneText(): String {
        return text_account.text.toString().trim()
    }

    private fun getCodeText(): String {
        return et_code.text.toString().trim()
    }

    private fun getCodeAction(){
        showLoading("")
        val maps = HashMap<String, String>()
        maps["mobile"] = getPhoneText()
        maps["type"] = "3"
        this.onRequestAction(HttpUrls.CODE_URL, HttpUrls.getRequestBody(maps), object : IRequestCallback{

            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The thread is built lazily with a 1000 ms delay and this fragment as its
                // listener, so each tick lands in onLoading.
                if (mTiming == null){
                    mTiming = TimingThread()
                    mTiming!!.setThreadDelayMillis(1000)
                    mTiming!!.setLoadListener(this@SettingVerifyFragment)
                }
                mTiming!!.startThread()
            }

        })
    }

    // Each tick disables and greys the button, so no new code can be requested mid-countdown.
    override fun onLoading() {
        countTime--
        tv_get_code.text = countTime.toString() + "S"
        tv_get_code.isClickable = false
        tv_get_code.setBackgroundColor(Color.parseColor("#d2d2d2"))
        // At zero the button's text, clickability and themed background are restored, and the
        // thread is stopped until the next successful request.
        if (countTime == 0) {
            countTime = 60
            tv_get_code.text = "重新发送"
            tv_get_code.isClickable = true
            tv_get_code.setBackgroundResource(R.drawable.base_button_theme)
            mTiming!!.stopThread()
        }
    }

    // Resets the counter and stops the thread, so no tick updates views after the fragment is
    // gone.
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        if (mTiming != null) {
            countTime = 60
            mTiming!!.stopThread()
            mTiming = null
        }
    }

    // An empty code is rejected before any request. uid and token identify the logged-in user, and
    // old_mobile is the number being checked.
    private fun onVerifyCodeAction(){
        if (getCodeText().isEmpty()){
            showToast("请输入验证码")
            return
        }

        showLoading("")
        val maps = HashMap<String, String>()
        maps["uid"] = getUId().toString()
        maps["token"] = getToken()
        maps["old_mobile"] = getPhoneText()
        maps["yzm"] = getCodeText()

        this.onRequestAction(HttpUrls.USER_VERIFY_CODE_URL, HttpUrls.getRequestBody(maps), object : IRequestCallback{

            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The code is saved on mUserInfo so the next fragment receives it.
                mUserInfo.setVerifyCode(getCodeText())
                // Edit type 1 leads to password setting; any other value leads to phone reset.
                if (mUserInfo.getEditType() == 1){
                    replaceContainerFragement(R.id.content_container, UserPwdSettingFragment(mUserInfo))
                }else {
                    replaceContainerFragement(R.id.content_container, UserPhoneResetFragment(mUserInfo))
                }
            }

        })
    }

}
