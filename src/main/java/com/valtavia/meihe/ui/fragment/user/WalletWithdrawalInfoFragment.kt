/*
 * Lets the user enter an amount to withdraw from the balance in the UserInfoResp passed in, then
 * hands over to the hosting WalletWithdrawalAct. initData fills the balance, limit and rule text,
 * and initListener installs a watcher that cleans up the typed amount. After each edit,
 * onCheckBtnStatus checks the amount against the balance and sets the button state. On click the
 * host is asked for the unbound screen when the stored openid is empty, and otherwise for the bind
 * screen with the typed amount.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.user.WalletWithdrawalAct
import kotlinx.android.synthetic.main.fragment_user_wallet_withdrawal_info.*

class WalletWithdrawalInfoFragment(userInfo: UserInfoResp? = null):ProFragment() {

    var mUseerInfo: UserInfoResp? = userInfo

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_wallet_withdrawal_info
    }

    override fun initView() {
        initRefreshView()
    }

    private fun initRefreshView(){
        smartRefreshLayout.setEnableLoadMore(false)
        smartRefreshLayout.setOnRefreshListener {
            Handler().postDelayed({
                smartRefreshLayout?.finishRefresh()
            }, 1000)
        }
    }

    override fun initData() {
        // The labels are filled only when user info was supplied; otherwise they keep their layout
        // text.
        if (mUseerInfo != null){
            text_use_total.text = stringToFormat(mUseerInfo!!.balance.toString())
            text_max_total.text = "最多可提现${mUseerInfo!!.balance}元"
            text_withdrawal_rule.text = mUseerInfo!!.withdrawal_remark
        }
    }

    override fun initListener() {
        // Runs once before any typing so an empty field starts with the gray button background.
        onCheckBtnStatus()
        btn_withdrawal.setOnClickListener {
            if (mUseerInfo!!.wx_openid.isEmpty()){
                (context as WalletWithdrawalAct).showUnBoundWeChatFragment()
            }else{
                (context as WalletWithdrawalAct).showBindWeChatFragment(edit_withdrawal_total.text.toString())
            }
        }

        edit_withdrawal_total.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Keep at most two decimal places
                if (s.toString().contains(".")) {
                    // Trims the amount to two digits after the point: "12.345" has its point at
                    // index 2 and 3 digits after it, so it becomes subSequence(0, 5), which is
                    // "12.34", and the cursor moves to the end.
                    if (s!!.length - 1 - s.toString().indexOf(".") > 2) {
                        val withdrawalTotal = s.toString()
                                .subSequence(0,
                                        s.toString().indexOf(".") + 3)
                        // setText runs this watcher again on the corrected text, which then passes
                        // these checks, so the nesting stops after one round.
                        edit_withdrawal_total.setText(withdrawalTotal)
                        edit_withdrawal_total.setSelection(withdrawalTotal.length)
                    }
                }
                // A lone "." becomes "0." with the cursor placed after the point.
                if ((s.toString().trim().substring(0) == ".")) {
                    val withdrawalTotal  = "0$s"
                    edit_withdrawal_total.setText(withdrawalTotal)
                    edit_withdrawal_total.setSelection(2)
                }

                // A leading zero followed by anything but a point is cut back to "0": "05" becomes
                // "0", while "0.5" is kept.
                if (s.toString().startsWith("0") && s.toString().trim().length > 1) {
                    val substring = s.toString().substring(1, 2)
                    if (substring != ".") {
                        edit_withdrawal_total.setText(s!!.subSequence(0, 1))
                        edit_withdrawal_total.setSelection(1)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Reads the field rather than s, so it sees text already corrected by
                // onTextChanged.
                onCheckBtnStatus()
            }
        })
    }

    // The button is gray and not clickable when the field is empty, the amount is zero or less, or
    // it exceeds the balance. With a balance of 100, "150" and "0." are rejected, while "99.5"
    // gets the theme background.
    private fun onCheckBtnStatus(){
        val editWithdrawalTotal = edit_withdrawal_total.text.toString()

        if (editWithdrawalTotal.isEmpty()){
            btn_withdrawal.setClickable(false)
            btn_withdrawal.setBackgroundResource(R.drawable.base_button_gray)
            return
        }else if (editWithdrawalTotal.toDouble() <= 0){
            btn_withdrawal.setClickable(false)
            btn_withdrawal.setBackgroundResource(R.drawable.base_button_gray)
            return
        }else if (editWithdrawalTotal.toDouble() > mUseerInfo!!.balance){
            btn_withdrawal.setClickable(false)
            btn_withdrawal.setBackgroundResource(R.drawable.base_button_gray)
            return
        }

        btn_withdrawal.setClickable(true)
        btn_withdrawal.setBackgroundResource(R.drawable.base_button_theme)
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
