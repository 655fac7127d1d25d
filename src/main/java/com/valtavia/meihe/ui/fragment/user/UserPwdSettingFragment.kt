/*
 * Lets the user set a new login password by typing it twice. Once both fields are non-empty and
 * equal, it posts them together with the mobile number from mUserInfo. A successful response shows
 * the server message and closes the host activity after two seconds; onDestroy cancels any pending
 * request.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import android.os.Handler
import android.view.View
import com.valtavia.library.weight.font.BoldCustomEditText
import com.valtavia.library.weight.font.BoldEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import org.json.JSONObject
import java.util.HashMap

/**
 * 修改登陆密码
 */
class UserPwdSettingFragment(userInfo: UserInfoResp = UserInfoResp()): ProFragment() {

    /**
     * Only its mobile field is read, when the password request is built.
     */
    var mUserInfo: UserInfoResp = userInfo

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_setting_pwd
    }

    override fun initView() {
        hideToolbar()
    }

    override fun initData() {
    }

    override fun initListener() {
        view!!.findViewById<MediumTextView>(R.id.btn_complete).setOnClickListener(onChangeListener)
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * Checks run in order (first field empty, second field empty, mismatch) and stop at the first
     * failure with a toast. The comparison uses trimmed text, so leading and trailing spaces do
     * not count.
     */
    private var onChangeListener = View.OnClickListener {
        if (pwdText.isEmpty()) {
            showToast("请输入密码")
            return@OnClickListener
        }
        if (pwdAgainText.isEmpty()) {
            showToast("请再次输入密码")
            return@OnClickListener
        }
        if (pwdText != pwdAgainText) {
            showToast("两次输入的密码不相同")
            return@OnClickListener
        }
        onChangePwdAction()
    }

    /**
     * The two fields use different widget classes; both are read through text and trimmed on each
     * access.
     */
    private val pwdText: String
        get() = view!!.findViewById<BoldCustomEditText>(R.id.text_pwd).text.toString().trim()

    private val pwdAgainText: String
        get() = view!!.findViewById<BoldEditView>(R.id.edit_pwd_again).text.toString().trim()

    /**
     * 修改用户密码
     */
    private fun onChangePwdAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        // No uid or token is sent; the request carries mobile, password and the repeated password.
        map["mobile"] = mUserInfo.mobile
        map["password"] = pwdText
        map["re_password"] = pwdAgainText

        onRequestAction(HttpUrls.USER_SETTING_PWD_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The result is discarded; a missing or non-integer code throws a JSONException
                // before the toast and the delayed close.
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

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
