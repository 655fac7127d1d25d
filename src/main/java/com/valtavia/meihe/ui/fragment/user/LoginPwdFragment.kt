/*
 * Password login screen hosted by UserLoginAct. The login and third-party buttons work only after
 * the agreement image has been toggled on. Login then checks that phone and password are not blank
 * and posts them, with the device id, to the password-login endpoint. A response with code 200 has
 * its data parsed into UserInfoResp and passed to the activity. The code-login and register links
 * swap in LoginCodeFragment, and every listener casts context to UserLoginAct, so the fragment
 * must sit inside that activity.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.user.UserLoginAct
import kotlinx.android.synthetic.main.fragment_login_pwd.*
import org.json.JSONObject

class LoginPwdFragment : ProFragment() {

    /**
     * Agreement state. It starts false, so nothing can log in until the user taps
     * image_login_check, the only place that flips it.
     */
    var isSelect = false

    /**
     * Passes the clicked view's id, so one listener can serve the three third-party buttons and
     * the activity tells them apart.
     */
    private var onLoginOtherListener = View.OnClickListener {
        if (!isSelect){
            showToast("我已阅读并且同意服务使用协议和隐私政策")
            return@OnClickListener
        }
        ( context as UserLoginAct).onLoginOtherAction(it.id)
    }

    //登录
    private var onLoginListener = View.OnClickListener {
        // The checks run in a fixed order (agreement, phone, password), and the first failure
        // shows its toast and stops. Only input that passes all three reaches initSDK and the
        // request.
        if (!isSelect){
            showToast("我已阅读并且同意服务使用协议和隐私政策")
            return@OnClickListener
        }
        if (getPhoneText().isEmpty()){
            showToast("请输入手机号码")
            return@OnClickListener
        }
        if (getPwdText().isEmpty()){
            showToast("请输入密码")
            return@OnClickListener
        }
        (context as UserLoginAct).initSDK()
        onLoginAction()
    }
    //切换验证码
    private var onLoginCodeListener = View.OnClickListener {
        (context as UserLoginAct).onReplaceContainerFragement(LoginCodeFragment(false))
    }
    //注册
    private var onRegisterListener = View.OnClickListener {
        (context as UserLoginAct).onReplaceContainerFragement(LoginCodeFragment(true))
    }


    override fun initView() {
        hideToolbar()
        // The toolbar is hidden, so the content is pushed down by the status bar height.
        content_layout.setPadding(0,getStatusBarHeight(),0,0)
        // A listener is still attached in initListener, but a GONE view receives no clicks.
        linear_wei.visibility = View.GONE  //不显示微信登录
        register_layout.visibility = View.GONE
    }

    override fun initListener() {
        btn_login.setOnClickListener(onLoginListener)
        text_login_code.setOnClickListener(onLoginCodeListener)
        linear_wei.setOnClickListener(onLoginOtherListener)
        linear_qq.setOnClickListener(onLoginOtherListener)
        linear_wb.setOnClickListener(onLoginOtherListener)

        // Each tap inverts isSelect and swaps the icon to match, so the image always shows the
        // current state.
        image_login_check.setOnClickListener{
            isSelect = !isSelect
            if (isSelect){
                image_login_check.setImageResource(R.mipmap.pic_pay_select)
            }else{
                image_login_check.setImageResource(R.mipmap.pic_pay_normal)
            }
        }

        text_register_xie.setOnClickListener{
            (context as UserLoginAct).onLoadAuthInfoAction(1)
        }
        text_register_xie1.setOnClickListener{
            (context as UserLoginAct).onLoadAuthInfoAction(2)
        }
        text_register.setOnClickListener(onRegisterListener)
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_login_pwd
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * Input is trimmed, so whitespace-only text counts as empty in the login checks and is never
     * sent.
     */
    private fun getPhoneText(): String {
        return text_account.text.toString().trim()
    }
    private fun getPwdText(): String {
        return et_pwd.text.toString().trim()
    }

    /**
     * The loading dialog is dismissed in onRequestFinish, not in the success branch. Errors are
     * ignored here, leaving the user on the screen.
     */
    private fun onLoginAction(){
        showLoading("")
        val maps = HashMap<String, String>()
        maps["mobile"] = getPhoneText()
        maps["password"] = getPwdText()
        maps["phone_unique"] = getDeviceId()
        maps["screen_type"] = "2"
        this.onRequestAction(HttpUrls.LOGIN_PWD_URL, HttpUrls.getRequestBody(maps), object : IRequestCallback{

            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                // Only code 200 continues; any other code shows nothing here. The "data" field is
                // a JSON string that Gson turns into UserInfoResp.
                if (jsonObject.getInt("code") == 200) {
                    showToast(msg)
                    val resp = Gson().fromJson(jsonObject.getString("data"), UserInfoResp::class.java)
                    (context as UserLoginAct).onLoginSuccess(resp)
                }
            }

        })
    }

    /**
     * Cancels any request still running for this fragment, so its callbacks do not reach destroyed
     * views.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
