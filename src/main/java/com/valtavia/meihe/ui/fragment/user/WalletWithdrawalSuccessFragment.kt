/*
 * Last step of the withdrawal flow: it shows the success layout, and tapping the back-to-wallet
 * text calls onBackWalletAction on the hosting WalletWithdrawalAct, which the cast requires as
 * host.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.ui.act.user.WalletWithdrawalAct
import kotlinx.android.synthetic.main.fragment_user_wallet_withdrawal_success.*

class WalletWithdrawalSuccessFragment:ProFragment() {

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_wallet_withdrawal_success
    }

    override fun initView() {
    }

    override fun initListener() {
        text_back_wallet.setOnClickListener {
            (context as WalletWithdrawalAct).onBackWalletAction()
        }
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

}
