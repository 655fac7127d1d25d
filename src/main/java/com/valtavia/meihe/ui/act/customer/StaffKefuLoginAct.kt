/*
 * Shows the customer-service staff login form and signs the staff member in. It prefills the
 * account field from StaffKefuSession and checks both fields locally. It then posts them as JSON
 * to the staff login URL. A reply passes only with code 1 or 200, a non-blank data.token and a
 * positive data.staff.id. On a pass it stores the session, opens StaffKefuAct and finishes. The
 * loading dialog opens before the request and closes in onFinish.
 */
package com.valtavia.meihe.ui.act.customer

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.http.HttpUrls

import org.json.JSONObject

class StaffKefuLoginAct : ProAct() {

    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var passwordToggle: TextView
    /**
     * Whether the password is shown; false until the first tap on the toggle.
     */
    private var passwordVisible = false

    override fun getLayoutId(): Int = R.layout.act_staff_kefu_login

    override fun init() {
        setTitle("客服登录")
        username = findViewById(R.id.staff_login_username)
        password = findViewById(R.id.staff_login_password)
        username.setText(StaffKefuSession.username())
        // Puts the cursor after the prefilled account so typing appends to it.
        username.setSelection(username.length())
        findViewById<android.view.View>(R.id.staff_login_submit).setOnClickListener { login() }
        passwordToggle = findViewById(R.id.staff_login_password_toggle)
        passwordToggle.setOnClickListener { togglePassword() }
    }

    override fun initData() {}

    override fun initListener() {}

    private fun togglePassword() {
        passwordVisible = !passwordVisible
        password.inputType = if (passwordVisible) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        passwordToggle.text = if (passwordVisible) "隐藏" else "显示"
        // Resetting inputType can move the cursor, so it is put back at the end.
        password.setSelection(password.length())
    }

    private fun login() {
        val account = username.text.toString().trim()
        // The account is trimmed but the password is sent exactly as typed.
        val pwd = password.text.toString()
        if (account.isBlank()) {
            showToast("请输入客服账号")
            username.requestFocus()
            return
        }
        // A password made only of spaces is refused here, though spaces inside a password are
        // kept.
        if (pwd.isBlank()) {
            showToast("请输入客服密码")
            password.requestFocus()
            return
        }

        showLoading("")
        val params = JSONObject().apply {
            put("username", account)
            put("password", pwd)
        }
        // The tag ties the request to this activity so it can be cancelled by tag.
        OkGo.post<String>(HttpUrls.KEFU_STAFF_LOGIN)
            .upJson(params)
            .tag(this)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    // A body that is not valid JSON becomes null and falls through to the default
                    // failure toast.
                    val data = runCatching { JSONObject(response.body()) }.getOrNull()
                    val payload = data?.optJSONObject("data")
                    val token = payload?.optString("token").orEmpty()
                    // For example, code 200 with an empty token still counts as a failure.
                    if (data != null && data.optInt("code") in setOf(1, 200) && token.isNotBlank()) {
                        // A missing staff object or id reads as 0 and is refused below, so no
                        // session is saved.
                        val staffId = payload?.optJSONObject("staff")?.optInt("id") ?: 0
                        if (staffId <= 0) {
                            showToast("客服登录信息异常")
                            return
                        }
                        // The session is stored before the staff screen opens, and finish()
                        // removes this screen from the back stack.
                        StaffKefuSession.save(token, account, staffId)
                        onIntent(StaffKefuAct::class.java)
                        finish()
                    } else {
                        // Shows the server's msg when it is not blank, otherwise a default
                        // wrong-credentials text.
                        showToast(data?.optString("msg").orEmpty().ifBlank { "账号或密码错误" })
                    }
                }

                override fun onError(response: Response<String>) {
                    showToast("网络异常，登录失败")
                }

                override fun onFinish() {
                    hideLoading()
                }
            })
    }

    override fun onDestroy() {
        onCancelRequest()
        super.onDestroy()
    }
}
