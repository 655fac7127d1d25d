/*
 * Shows a registration-success notice with a white toolbar, a "提示" title and no back button. The
 * join button hands the constructor's UserInfoResp to UserLoginAct.onLoginSuccess, which completes
 * the login from this screen.
 */
package com.valtavia.meihe.ui.fragment.user

import android.graphics.Color
import android.os.Bundle
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.user.UserLoginAct
import kotlinx.android.synthetic.main.fragment_register_success.*

class RegisterSuccessFragment(userInfo: UserInfoResp = UserInfoResp()) : ProFragment() {

    // Holds an empty UserInfoResp when the fragment is built without arguments.
    var mUserInfo = userInfo

    override fun initView() {
        setToolBarVisible(true)
        setToolBarColor(Color.parseColor("#ffffff"))
        setTitle("提示")
        setBackBtnVisible(false)
    }

    override fun initListener() {
        btn_join.setOnClickListener {
            (context as UserLoginAct).onLoginSuccess(mUserInfo)
        }
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_register_success
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }
}
