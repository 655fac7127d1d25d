/*
 * Shows the recharge-success page with the toolbar hidden. Its one back-to-wallet button calls
 * WXPayEntryActivity.onBackWalletAction, so the fragment works only when attached to that
 * activity.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.wxapi.WXPayEntryActivity
import kotlinx.android.synthetic.main.fragment_user_recharge_success.*

class RechargeSuccssFragment : ProFragment() {
    override fun initView() {
        hideToolbar()
    }

    override fun initListener() {
        text_back_wallet.setOnClickListener {
            (context as WXPayEntryActivity).onBackWalletAction()
        }
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_recharge_success
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }
}
