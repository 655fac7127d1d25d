/*
 * Screen for a user with no bound account. Its only action is the bind button, which asks the
 * hosting WalletWithdrawalAct to start authorization, and the cast requires that activity as host.
 * Pull-to-refresh here loads no data.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import android.os.Handler
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.user.WalletWithdrawalAct
import kotlinx.android.synthetic.main.fragment_user_wallet_withdrawal_unbound.*

class WalletWithdrawalUnboundFragment(userInfo: UserInfoResp? = null):ProFragment() {

    var mUseerInfo: UserInfoResp? = userInfo

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_wallet_withdrawal_unbound
    }

    override fun initView() {
        initRefreshView()
    }

    private fun initRefreshView(){
        smartRefreshLayout.setEnableLoadMore(false)
        // The indicator is closed after one second, and the ?. call skips that if the view is gone
        // by then.
        smartRefreshLayout.setOnRefreshListener {
            Handler().postDelayed({
                smartRefreshLayout?.finishRefresh()
            }, 1000)
        }
    }

    override fun initData() {
    }

    override fun initListener() {
        btn_bind.setOnClickListener {
            (context as WalletWithdrawalAct).onWeChatAuthorizationAction()
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Asks the base class to cancel any pending request once the fragment is destroyed.
        onCancelRequest()
    }
}
