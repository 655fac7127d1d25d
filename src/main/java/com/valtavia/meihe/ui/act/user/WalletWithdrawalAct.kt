/*
 * Runs a withdrawal flow in one container. initData shows an info fragment built from the user
 * passed in the intent, and the show methods add unbound, bind or success fragments over it.
 * showFragment holds the fragment on top, so onBackAction removes that fragment first and finishes
 * the activity only when none is set. Binding WeChat runs the UMeng platform-info authorization,
 * then sends the returned uid as wx_openid to the user-edit endpoint and finishes on success.
 * Loading is shown before each async step and hidden in its callbacks.
 */
package com.valtavia.meihe.ui.act.user

import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.fragment.user.WalletWithdrawalBindFragment
import com.valtavia.meihe.ui.fragment.user.WalletWithdrawalInfoFragment
import com.valtavia.meihe.ui.fragment.user.WalletWithdrawalSuccessFragment
import com.valtavia.meihe.ui.fragment.user.WalletWithdrawalUnboundFragment
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 钱包提现
 */
class WalletWithdrawalAct : ProAct() {

    var mUseerInfo: UserInfoResp? = null
    var fragmenInfo: WalletWithdrawalInfoFragment? = null
    var showFragment: ProFragment? = null

    override fun init() {
        setTitle("提现")
        setRightTextView("提现明细")
        isInterceptBack(true)
    }

    override fun initData() {
        // Must run before any fragment is built, since the info, unbound and bind fragments all
        // read mUseerInfo.
        mUseerInfo = getUserInfo()
        fragmenInfo = WalletWithdrawalInfoFragment(mUseerInfo)
        addContainerFragement(R.id.withdrawal_container, fragmenInfo!!)
    }

    private fun getUserInfo(): UserInfoResp? {
        // Returns null when the intent has no extras or no "userInfo" entry; the cast below throws
        // if the entry is some other Serializable.
        val bundle = intent.extras ?: return null
        val userInfo = bundle.getSerializable("userInfo") ?: return null
        return userInfo as UserInfoResp
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            onIntent(WalletWithdrawalRecordAct::class.java)
        }
    }

    /**
     * 未绑定
     */
    fun showUnBoundWeChatFragment() {
        // Kept in showFragment so a back press removes this fragment instead of closing the
        // activity.
        showFragment = WalletWithdrawalUnboundFragment(mUseerInfo)
        addContainerFragement(R.id.withdrawal_container, showFragment!!)
    }

    fun showBindWeChatFragment(total: String) {
        // Throws if the activity was opened without a userInfo extra, because mUseerInfo is then
        // null.
        val nickname = mUseerInfo!!.getUsername()
        showFragment = WalletWithdrawalBindFragment(total, nickname)
        addContainerFragement(R.id.withdrawal_container, showFragment!!)
    }

    /**
     * 提现成功
     */
    fun showWithdrawalSuccessFragment() {
        setTitle("")
        hidRightView()
        // Cleared so a back press on the success screen finishes the activity rather than removing
        // an overlay.
        showFragment = null
        addContainerFragement(R.id.withdrawal_container, WalletWithdrawalSuccessFragment())
    }

    /**
     * 调用微信授权
     */
    fun onWeChatAuthorizationAction() {
        val umShare = UMShareAPI.get(this)
        // Without the WeChat app installed, authorization is not started and no loading is shown.
        val install = umShare.isInstall(this, SHARE_MEDIA.WEIXIN)
        HHLog.w("是否安装微信：$install")
        if (!install) {
            showToast("请下载微信APP")
            return
        }
        showLoading("")
        // The result arrives in authListener, which hides the loading in onComplete, onError and
        // onCancel.
        UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener)

    }

    var authListener: UMAuthListener = object : UMAuthListener {
        override fun onStart(platform: SHARE_MEDIA) {}
        override fun onComplete(
            platform: SHARE_MEDIA,
            action: Int,
            data: Map<String, String>
        ) {
            hideLoading()
            // The platform's uid is used as the openid; a missing key gives the string "null"
            // here.
            val openId = data["uid"].toString() // 这里就是需要的openid
            val name = data["name"].toString()
            HHLog.w("授权成功：$openId")
            // Loading was hidden just above and is shown again by the edit request.
            onEditUserInfoAction(openId)
        }

        override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
            HHLog.w("授权失败：${t.message}")
            showToast("授权失败")
            hideLoading()
        }

        override fun onCancel(platform: SHARE_MEDIA, action: Int) {
            showToast("取消授权")
            hideLoading()
        }
    }

    /**
     * 修改用户信息
     */
    private fun onEditUserInfoAction(openId: String) {
        showLoading("")
        val maps: MutableMap<String, String> = HashMap()
        maps["uid"] = getUId().toString()
        maps["token"] = getToken()
        // Only wx_openid is being changed; uid and token identify the caller.
        maps["wx_openid"] = openId

        onRequestAction(HttpUrls.USER_INFO_EDIT_URL,
            HttpUrls.getRequestBody(maps),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    // A successful bind closes the whole activity.
                    onBackWalletAction()
                }

                override fun onRequestError(response: String) {}
                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    fun onBackWalletAction() {
        finish()
    }

    override fun onBackAction() {
        // After the base handling, one press removes the overlay fragment and clears showFragment,
        // so the next press finishes the activity.
        super.onBackAction()
        if (showFragment != null) {
            removeContainerFragement(showFragment!!)
            showFragment = null
        } else {
            onBackWalletAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_user_wallet_withdrawal
    }
}
