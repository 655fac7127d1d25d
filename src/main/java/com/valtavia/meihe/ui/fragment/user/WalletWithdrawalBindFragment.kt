/*
 * Confirms a withdrawal: it shows the amount and account name passed in through the constructor,
 * and on confirmation posts uid, token and amount to the withdrawal endpoint. The base class
 * drives the hooks, so views are wired in initView and initListener and filled in initData. On
 * success control goes back to the hosting WalletWithdrawalAct, which switches to the success
 * screen, and any pending request is cancelled when the fragment is destroyed.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import android.os.Handler
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.ui.act.user.WalletWithdrawalAct
import kotlinx.android.synthetic.main.fragment_user_wallet_withdrawal_bind.*

class WalletWithdrawalBindFragment(total: String = "", chatName: String = ""):ProFragment() {

    // Sent as the tx_price value exactly as given, with no parsing or formatting.
    var mWithdrawalTotal: String = total
    var mWeChatName: String = chatName

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_wallet_withdrawal_bind
    }

    override fun initView() {
        initRefreshView()
    }

    private fun initRefreshView(){
        smartRefreshLayout.setEnableLoadMore(false)
        // Refreshing reloads nothing; the indicator is just closed after one second, and the ?.
        // call skips that if the view is gone by then.
        smartRefreshLayout.setOnRefreshListener {
            Handler().postDelayed({
                smartRefreshLayout?.finishRefresh()
            }, 1000)
        }
    }

    override fun initData() {
        text_wechat_name.text = "提现到微信：${mWeChatName}"
        text_total.text = "￥${mWithdrawalTotal}"
    }

    override fun initListener() {
        btn_confirm.setOnClickListener {
            onWithdrawalAction()
        }
    }

    private fun onWithdrawalAction(){
        // Only an empty string is rejected here; any other text goes to the server unchecked.
        if (mWithdrawalTotal.isEmpty()){
            showToast("提现金额不能为0")
            return
        }

        showLoading("")

        val mRequestMap : MutableMap<String,String> = HashMap()
        mRequestMap["uid"] = getUId().toString()
        mRequestMap["token"] = getToken()
        mRequestMap["tx_price"] = mWithdrawalTotal

        onRequestAction(
            HttpUrls.MEMBER_WITHDRAWAL_URL,
            HttpUrls.getRequestBody(mRequestMap),
            object : IRequestCallback{
                // The cast needs WalletWithdrawalAct as host; any other host throws
                // ClassCastException.
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    (context as WalletWithdrawalAct).showWithdrawalSuccessFragment()
                }

                override fun onRequestError(response: String) {

                }

                // This is the one place the loading shown before the request is hidden.
                override fun onRequestFinish() {
                    hideLoading()
                }
            }
        )
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Asks the base class to cancel any pending request once the fragment is destroyed.
        onCancelRequest()
    }
}
