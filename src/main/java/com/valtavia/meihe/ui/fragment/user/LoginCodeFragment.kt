/*
 * Runs the SMS-code login screen, which is hosted by UserLoginAct. The user enters a phone number,
 * asks for a code, ticks the agreement and submits, and the host activity handles login success,
 * the other login methods and fragment swaps. A successful code request starts a one-second
 * TimingThread, and its onLoading callbacks count countTime down on the code button until it is
 * re-enabled at zero. The login request stops any running countdown and then branches on the
 * integer code field of the response. onDestroy cancels pending requests, stops the timer and
 * drops it.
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
import kotlinx.android.synthetic.main.fragment_login_code.*
import java.security.MessageDigest
import java.util.HashMap
import java.util.UUID
import org.json.JSONObject

/**
 * isRegister only changes the wording through onCheckRegister, which runs when text_register is
 * tapped.
 */
class LoginCodeFragment(var isRegister: Boolean = false) : ProFragment(),
    TimingThread.ITimingThreadListener {
    /**
     * Created on the first successful code request and reused by later ones; nulled in onDestroy.
     */
    var mTiming: TimingThread? = null

    /**
     * Seconds left in the resend countdown. onLoading decrements before it displays, so the first
     * tick shows 59S. It is reset to 60 when the countdown ends, when login succeeds or when the
     * fragment is destroyed.
     */
    var countTime: Int = 60

    /**
     * Agreement checkbox state; password-free login and third-party login both stop with a toast
     * while it is false.
     */
    var isSelect: Boolean = false

    override fun initView() {
        hideToolbar()
        // The toolbar is hidden, so top padding equal to the status bar height keeps the content
        // below the status bar.
        content_layout.setPadding(0, getStatusBarHeight(), 0, 0)

        // These sections start hidden, and no code in this class shows them again.
        linear_wei.visibility = View.GONE
        register_layout.visibility = View.GONE
        visitLayout.visibility = View.GONE
        visitLine.visibility = View.GONE
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun initListener() {
        tv_get_code.setOnClickListener(onCodeListener)
        btn_login.setOnClickListener(onLoginListener)
        text_login_pwd.setOnClickListener(onLoginPwdListener)
        linear_wei.setOnClickListener(onLoginOtherListener)
        linear_qq.setOnClickListener(onLoginOtherListener)
        linear_wb.setOnClickListener(onLoginOtherListener)
        // Each tap flips isSelect and swaps the checkbox between the select and normal images.
        image_login_check.setOnClickListener {
            isSelect = !isSelect
            if (isSelect) {
                image_login_check.setImageResource(R.mipmap.pic_pay_select)
            } else {
                image_login_check.setImageResource(R.mipmap.pic_pay_normal)
            }
        }
        // Both agreement links defer to the host activity, passing 1 or 2 to tell which link was
        // tapped.
        text_register_xie.setOnClickListener {
            (context as UserLoginAct).onLoadAuthInfoAction(1)
        }
        text_register_xie1.setOnClickListener {
            (context as UserLoginAct).onLoadAuthInfoAction(2)
        }
        // Switching mode also clears the phone and code fields, because onCheckRegister empties
        // both.
        text_register.setOnClickListener {
            isRegister = !isRegister

            onCheckRegister()
        }
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
    }

    private val onCodeListener = View.OnClickListener {
        // Only emptiness is checked; the trimmed number is sent with no format check.
        if (getPhoneText().isEmpty()) {
            showToast("请输入手机号码")
            return@OnClickListener
        }

        getCodeAction()
    }

    private val onLoginListener = View.OnClickListener {
        // Checks run in order: agreement, then phone, then code. The first one that fails shows a
        // toast and stops the login.
        if (!isSelect) {
            showToast("我已阅读并且同意服务使用协议和隐私政策")
            return@OnClickListener
        }

        if (getPhoneText().isEmpty()) {
            showToast("请输入手机号码")
            return@OnClickListener
        }

        if (getCodeText().isEmpty()) {
            showToast("请输入验证码")
            return@OnClickListener
        }

        (context as UserLoginAct).initSDK()

        // Runs only after every check has passed and after the host has initialised its SDK.
        onLoginAction()
    }

    private val onLoginPwdListener = View.OnClickListener {
        (context as UserLoginAct).onReplaceContainerFragement(LoginPwdFragment())
    }

    /**
     * Shared by three buttons; the clicked view's id is passed so the host can tell which one was
     * used.
     */
    private val onLoginOtherListener = View.OnClickListener {
        if (!isSelect) {
            showToast("我已阅读并且同意服务使用协议和隐私政策")
            return@OnClickListener
        }
        (context as UserLoginAct).onLoginOtherAction(it.id)
    }

    private fun getPhoneText(): String {
        return text_account.text.toString().trim()
    }

    private fun getCodeText(): String {
        return et_code.text.toString().trim()
    }

    private fun getInviteCodeText(): String {
        return edit_visit_code.text.toString().trim()
    }

    /**
     * INVISIBLE rather than GONE keeps the status message's space, so the layout does not shift
     * between modes.
     */
    private fun onCheckRegister() {
        if (isRegister) {
            text_status_title.text = "新用户注册"
            text_status_msg.visibility = View.INVISIBLE
            text_register.text = "短信验证登录"
            btn_login.text = "注册"
        } else {
            text_status_title.text = "短信验证登录"
            text_status_msg.visibility = View.VISIBLE
            text_register.text = "新用户注册"
            btn_login.text = "登录"
        }

        text_account.setText("")
        et_code.setText("")
    }

    /**
     * 获取验证码
     */
    private fun getCodeAction() {
        showLoading("")

        // The timestamp is in whole seconds. The nonce is a random UUID with its hyphens removed,
        // giving 32 hex characters.
        val timeStamp = (System.currentTimeMillis() / 1000).toString()

        val uuid = UUID.randomUUID().toString()
        val uuid1 = uuid.replace("-", "")

        // 签名: 手机号 + 时间戳 + 随机串 + 密钥 的 MD5
        val sign = md5(getPhoneText() + timeStamp + uuid1 + "YOUR_SIGN_SECRET")


        // sign is built from the same mobile, timestamp and nonce values that are sent beside it,
        // so changing one without the others changes the signature inputs.
        val params: MutableMap<String, String> = HashMap()
        params["mobile"] = getPhoneText()
        params["type"] = "1"
        params["timestamp"] = timeStamp
        params["nonce"] = uuid1
        params["sign"] = sign

        this.onRequestAction(
            HttpUrls.CODE_URL_TWO,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {

                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)

                    // The timer is built once with a 1000 ms delay and this fragment as its
                    // listener; later successes restart that same instance.
                    if (mTiming == null) {
                        mTiming = TimingThread()
                        mTiming!!.threadDelayMillis = 1000
                        mTiming!!.setLoadListener(this@LoginCodeFragment)
                    }

                    mTiming!!.startThread()
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {

                }

            })
    }


    // MD5 摘要为16个字节,每个字节转成两位十六进制
    // 最终得到32位的字符串
    fun md5(input: String): String {
        // 取给定字符串的 UTF-8 字节数组计算摘要
        val mHashBits = MessageDigest
            .getInstance("MD5")
            .digest(input.toByteArray())

        // Each byte becomes two lowercase hex digits, with signed bytes taken as unsigned: byte 10
        // gives "0a" and byte -1 gives "ff".
        return mHashBits.joinToString("") { eachHashBit ->
            "%02x".format(eachHashBit)
        }
    }

    /**
     * 验证码登录
     */
    private fun onLoginAction() {
        showLoading("")

        val params: MutableMap<String, String> = HashMap()
        params["mobile"] = getPhoneText()
        params["yzm"] = getCodeText()
        // phone_unique carries the device id from the base fragment.
        params["phone_unique"] = getDeviceId()
        params["loginType"] = "1"
        params["screen_type"] = "2"

        val inviteCode = getInviteCodeText()
        // invit_code is omitted entirely when the field is blank, rather than sent empty.
        if (inviteCode.isNotEmpty()) {
            params["invit_code"] = inviteCode
        }
        this.onRequestAction(
            HttpUrls.LOGIN_CODE_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // The countdown is stopped and the button restored as soon as any login
                    // response arrives, before its code is examined.
                    if (mTiming != null) {
                        mTiming!!.stopThread()
                        countTime = 60
                        tv_get_code.text = "重新发送"
                        tv_get_code.isClickable = true
                        tv_get_code.setBackgroundResource(R.drawable.base_button_theme)
                    }

                    // A code of 200 parses data into UserInfoResp and hands it to the activity.
                    // Codes 202 and 204 both open UserInformationFragment for this phone: 202
                    // passes uid -1, and 204 passes the uid read from data. A code of 203 only
                    // shows a toast, and any other value does nothing.
                    val jsonObj = JSONObject(response)
                    when (jsonObj.getInt("code")) {
                        200 -> {
                            showToast(msg)
                            val data = Gson().fromJson(
                                jsonObj.getString("data"),
                                UserInfoResp::class.java
                            )

                            (context as UserLoginAct).onLoginSuccess(data)
                        }
                        202 -> {
                            (context as UserLoginAct).onReplaceContainerFragement(
                                UserInformationFragment(
                                    getPhoneText(),
                                    0,
                                    "",
                                    "",
                                    -1
                                )
                            )
                        }
                        203 -> {
                            showToast(msg)
                        }
                        204 -> {
                            val data = jsonObj.getJSONObject("data")
                            val uid = data.getInt("uid")

                            (context as UserLoginAct).onReplaceContainerFragement(
                                UserInformationFragment(
                                    getPhoneText(),
                                    0,
                                    "",
                                    "",
                                    uid
                                )
                            )
                        }

                    }
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {

                }

            })
    }

    /**
     * Each tick at 1000 ms decrements the count, shows it as "59S", "58S" and so on, and greys out
     * and disables the button. After 60 ticks, about one minute, the count hits 0: it is reset to
     * 60, the button gets "重新发送" and is re-enabled, and the thread stops.
     */
    override fun onLoading() {
        countTime--

        tv_get_code.text = "${countTime}S"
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

    /**
     * Resetting countTime here means that a timer created again later starts from 60.
     */
    override fun onDestroy() {
        super.onDestroy()

        this.onCancelRequest()

        if (mTiming != null) {
            countTime = 60
            mTiming!!.stopThread()
            mTiming = null
        }
    }

    /**
     * Layout inflated for this fragment; the synthetic view references used above resolve against
     * it.
     */
    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_login_code
    }

}
