/*
 * Shows the wallet screen: two formatted balances, a recharge banner, and entry points to
 * withdrawal, recharge, two record lists and a rules dialog. Each time the fragment becomes
 * visible, and on pull-to-refresh, it requests the user-info endpoint. The response's data object
 * supplies the user object, three description strings copied onto it, and the banner. The
 * resulting UserInfoResp is kept in mUserInfo. The withdrawal and recharge screens receive it, and
 * the rules dialog reads it, so those actions see whatever the last successful load stored.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.user.RechargeAct
import com.valtavia.meihe.ui.act.user.RechargeDetailsListAct
import com.valtavia.meihe.ui.act.user.WalletWithdrawalAct
import com.valtavia.meihe.utils.dialog.WalletRemarkDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class UserWalletFragment : ProFragment() {

    /**
     * Null until the first successful user-info response, and replaced by each later one.
     */
    var mUserInfo: UserInfoResp? = null

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_wallet
    }

    override fun initView() {
        setToolBarVisible(true)
        setTitle("我的钱包")
        // This toolbar image opens the wallet rules dialog that initListener wires up.
        setRightImagViewDrawable(R.mipmap.pic_wallet_rule)
        initRefreshView()
    }

    override fun initListener() {
        requireView().findViewById<MediumTextView>(R.id.btn_extract).visibility = View.GONE
        requireView().findViewById<MediumTextView>(R.id.btn_extract).setOnClickListener {
            val bundle = Bundle()
            // mUserInfo is still null if no load has succeeded yet, in which case the bundle
            // carries null.
            bundle.putSerializable("userInfo", mUserInfo)
            onIntent(
                WalletWithdrawalAct::class.java,
                bundle
            )
        }
        toolbarRightImg.setOnClickListener {
            // Does nothing until user info has loaded, since the dialog text comes from its
            // wallet_remark.
            val userInfo = mUserInfo ?: return@setOnClickListener
            val dialog = WalletRemarkDialog(context)
            dialog.show()
            dialog.setTips(userInfo.wallet_remark)

        }
        // Opens the same list with the same type 1 as the recharge record row below; the other
        // record row passes type 2.
        requireView().findViewById<TextView>(R.id.text_withdrawal_record).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            onIntent(
                RechargeDetailsListAct::class.java,
                bundle
            )
        }
        requireView().findViewById<RelativeLayout>(R.id.recharge_record_layout)
            .setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("type", 1)
                onIntent(
                    RechargeDetailsListAct::class.java,
                    bundle
                )
            }
        requireView().findViewById<RelativeLayout>(R.id.meihe_record_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            onIntent(
                RechargeDetailsListAct::class.java,
                bundle
            )
        }
        // The banner opens recharge with the current user info, which may be null before the first
        // load.
        requireView().findViewById<ImageView>(R.id.wallet_banner).setOnClickListener {
            val bundle = Bundle()
            bundle.putSerializable("userInfo", mUserInfo)
            onIntent(
                RechargeAct::class.java,
                bundle
            )
        }
    }

    override fun initData() {

    }

    /**
     * Loads on every visibility change rather than in initData, so the balances are re-fetched
     * whenever this page is shown again.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        onLoadUserInfoAction()
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    private fun initRefreshView() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener {
                onLoadUserInfoAction()
            }
    }

    /**
     * Stores the object first, so the click handlers and the dialog read the same snapshot that
     * the balance texts show.
     */
    private fun showUserInfo(userinfo: UserInfoResp) {
        mUserInfo = userinfo
        requireView().findViewById<BoldTextView>(R.id.text_meihe_balance)
            .setText(stringToFormat(mUserInfo!!.balance.toString()))
        requireView().findViewById<BoldTextView>(R.id.text_give_balance)
            .setText(stringToFormat(mUserInfo!!.give_balance.toString()))
    }

    private fun onLoadUserInfoAction() {
        showLoading("")
        val map = java.util.HashMap<String, String>()
        map["uid"] = (getUId().toString())
        map["token"] = (getToken())
        onRequestAction(
            HttpUrls.USER_INFO_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // The data object holds userinfo, yqm_rule_desc_app, withdrawal_remark,
                    // wallet_remark and chongzhi_ad. getString throws on a missing key and returns
                    // nested objects as JSON text, which Gson then parses.
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val userinfo: UserInfoResp =
                        Gson().fromJson(jsonObject.getString("userinfo"), UserInfoResp::class.java)
                    val rule_desc = jsonObject.getString("yqm_rule_desc_app")
                    val user_withdrawal_desc = jsonObject.getString("withdrawal_remark")
                    val user_wallet_desc: String = jsonObject.getString("wallet_remark")
                    // The three descriptions arrive beside userinfo rather than inside it, so they
                    // are copied onto the object before it is stored.
                    userinfo.yqm_rule_desc = (rule_desc)
                    userinfo.withdrawal_remark = (user_withdrawal_desc)
                    userinfo.wallet_remark = (user_wallet_desc)
                    showUserInfo(userinfo)
                    // The banner is parsed after showUserInfo, so the balances are already updated
                    // even if this step throws.
                    val banner: BannerResp =
                        Gson().fromJson(jsonObject.getString("chongzhi_ad"), BannerResp::class.java)
                    ImageUtil.getInstance()
                        .loadImage(
                            context,
                            requireView().findViewById<ImageView>(R.id.wallet_banner),
                            banner.imgurl
                        )
                }

                override fun onRequestFinish() {
                    hideLoading()
                    // Visibility loads and pull-to-refresh share this request, so both the loader
                    // and the refresh indicator are closed here.
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishRefresh()
                }

                // On error, mUserInfo and the displayed balances keep their previous values.
                override fun onRequestError(response: String) {}
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
