/*
 * A recharge screen where the user either picks a preset amount from a horizontal list or types a
 * custom amount, chooses a payment channel, and submits a recharge request. The server's payment
 * data is then handed to PayUtils. Four fields drive both the pending total shown in
 * text_recharge_total and the request parameters: mSelectItem, mSelectPosition, rechangeType and
 * mPayType. initData loads user info, taken from the intent extras or fetched, along with the
 * recharge options. Pull-to-refresh repeats both requests, and reloading the options clears the
 * current selection.
 */
package com.valtavia.meihe.ui.act.user

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.RechargeAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BannerResp
import com.valtavia.meihe.http.resp.RechargeResp
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.valtavia.meihe.utils.pay.PayUtils
import com.valtavia.meihe.utils.pay.alipay.AliPayResult
import com.valtavia.meihe.utils.pay.alipay.IAliPayCallback
import com.valtavia.meihe.wxapi.WXPayEntryActivity
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.act_recharge.*

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class RechargeAct  : ProAct() {

    /**
     * Created in init; the click handler and the list request both use it with !!, so init must
     * run before either.
     */
    var mAdapter: RechargeAdapter? = null

    var mSelectItem: RechargeResp? = null

    /**
     * Index of the highlighted option, or -1 when none is highlighted; the click handler uses it
     * to find and unhighlight the previous item.
     */
    var mSelectPosition = -1

    /**
     * 2 takes the WeChat path, which needs the WeChat app to be installed, and 1 is set by
     * zfb_layout; the value is sent as pay_type and passed to PayUtils.
     */
    var mPayType = 2

    var rechangeType = 1    //1为选项，2为自定义

    override fun init() {
        setTitle("充值")
        initRefreshView()
        initImgBuyBanner()
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        val manager = LinearLayoutManager(getContext())
        manager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = manager
        mAdapter = RechargeAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Only one option stays flagged at a time. For example, selecting item 0 and then item 2
        // sets item 0's isSelect to false and redraws it, then sets item 2's isSelect to true and
        // redraws it.
        mAdapter!!.setOnItemChildClickListener { _, _, position ->
            mSelectItem = mAdapter!!.getData()[position] as RechargeResp
            if (mSelectPosition != -1) {
                mAdapter!!.getData()[mSelectPosition].isSelect = false
                mAdapter!!.notifyItemChanged(mSelectPosition)
            }
            mSelectPosition = position
            mSelectItem!!.isSelect = true
            mAdapter!!.notifyItemChanged(mSelectPosition)
            // The total shows the option's pay_price formatted by stringToFormat, not the raw
            // number.
            text_recharge_total.text = mSelectItem!!.stringToFormat(mSelectItem!!.pay_price.toString() )+ "元"
        }
    }

    private fun initRefreshView() {
        smartRefreshLayout.setEnableLoadMore(false)
        smartRefreshLayout.setOnRefreshListener {
            onLoadUserInfoAction()
            onRechargeListAction()
        }
    }

    private fun initImgBuyBanner() {
        val phoneWidth: Int = Apps.getPhoneWidth()
        val layoutParams: ViewGroup.LayoutParams = img_buy_banner.getLayoutParams()
        // Scales the banner to the screen width at a 1138:290 ratio using integer division; a
        // width of 1080 gives 1080*290/1138 = 275 pixels high.
        layoutParams.height = phoneWidth * 290 / 1138
        img_buy_banner.layoutParams = layoutParams
    }

    override fun initListener() {

        // Toggles between preset and custom modes. Custom mode shows the input, hides the list and
        // opens the keyboard. Leaving it restores the selected option's price, because the
        // selection is kept across toggles.
        zdyRechange.setOnClickListener {
            if(rechangeType==1){
                rechangeType=2
                text_money.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                text_money.requestFocus()
                onShowSoftInput(text_money)
                zdyRechange.text = "取消自定义"
                if(text_money.text!!.isNotEmpty()){
                    text_recharge_total.text = text_money.text.toString() + "元"
                }else{
                    text_recharge_total.text = "0.00元"
                }

            }else{
                rechangeType=1
                text_money.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                text_money.clearFocus()
                onHideSoftInput(text_money)
                zdyRechange.text = "自定义充值"
                if (mSelectItem != null){
                    text_recharge_total.text = mSelectItem!!.stringToFormat(mSelectItem!!.pay_price.toString())+ "元"
                }else{
                    text_recharge_total.text = "0.00元"
                }
            }

        }


        text_money.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // The typed text is shown unformatted, so entering 5 displays 5元 rather than 5.00元;
            // empty input falls back to 0.00元.
            override fun afterTextChanged(s: Editable) {
                if(s.toString().isNotEmpty()){
                    text_recharge_total.text = s.toString() + "元"
                }else{
                    text_recharge_total.text = "0.00元"
                }
            }
        })


        btn_recharge.setOnClickListener {

            // Validation depends on the mode: preset mode needs a selected option, and custom mode
            // needs non-empty text. The text content itself is not checked here.
            if(rechangeType==1){
                if (mSelectItem == null) {
                    showToast("请选择需要充值的金额")
                    return@setOnClickListener
                }
            }else{
                if (text_money.text!!.isEmpty()){
                    showToast("请输入充值金额")
                    return@setOnClickListener
                }
            }


            // A WeChat payment is refused with a dialog before any request is sent when the WeChat
            // app is not installed.
            if (mPayType == 2) {
                val isWeixinInstall: Boolean = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)
                HHLog.w("是否安装微信：$isWeixinInstall")
                if (!isWeixinInstall) {
                    showErrorDialog()
                    return@setOnClickListener
                }
            }
            onRechargeAction()
        }
        wx_layout.setOnClickListener {
            mPayType = 2
            img_pay_wx.setImageResource(R.mipmap.pic_pay_select)
            img_pay_zfb.setImageResource(R.mipmap.pic_pay_normal)
        }
        zfb_layout.setOnClickListener {
            mPayType = 1
            img_pay_wx.setImageResource(R.mipmap.pic_pay_normal)
            img_pay_zfb.setImageResource(R.mipmap.pic_pay_select)
        }
    }

    /**
     * User info passed in the intent is shown directly and saves a request; without it the info is
     * fetched. The recharge options are loaded in both cases.
     */
    override fun initData() {
        val userinfo: UserInfoResp? = userInfo
        if (userinfo == null) {
            onLoadUserInfoAction()
        } else {
            showUserInfo(userinfo!!)
        }
        onRechargeListAction()
    }

    private fun showUserInfo(userinfo: UserInfoResp) {
        // The displayed balance is the sum of balance and give_balance, written to two views.
        val d: Double = userinfo.getBalance() + userinfo.getGive_balance()
        text_total.setText(stringToFormat(d.toString() ))
        text_meihe_total.setText(stringToFormat(d.toString()) )
        // The pending total shows the selected option's price, or 0.00 when none is selected,
        // whenever user info is shown, including after a refresh. A custom amount's total stays.
        if (rechangeType == 1 && mSelectItem != null) {
            text_recharge_total.setText(mSelectItem!!.stringToFormat(mSelectItem!!.pay_price.toString()) + "元")
        } else if (rechangeType == 1) {
            text_recharge_total.setText("0.00" + "元")
        }
    }

    private val userInfo: UserInfoResp?
        private get() {
            // Returns null when the intent has no extras or no serializable userInfo entry.
            val bundle: Bundle = intent.extras ?: return null
            return if (bundle.getSerializable("userInfo") == null) null else bundle.getSerializable("userInfo") as UserInfoResp
        }

    override fun getLayoutId(): Int {
        return R.layout.act_recharge
     }

    fun showErrorDialog() {
        val dialog: TipsDialog = TipsDialog(getContext())
        // The dialog is shown first and its title and message are set afterwards.
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请先下载微信APP，才能使用微信支付")
    }

    private fun onRechargeListAction() {
        // Loads the ad banner and the preset options. The loading indicator and the refresh
        // spinner are closed in onRequestFinish.
        showLoading("")
        val map: MutableMap<String, String> = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        onRequestAction(HttpUrls.PAY_RECHARGE_LIST_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestError(response: String) {}
                override fun onRequestSuccess(msg: String, response: String) {
                    val jsonobject = JSONObject(response).getJSONObject("data")
                    val bannerResp: BannerResp? = Gson().fromJson(jsonobject.optString("ad"), BannerResp::class.java)
                    // The banner is hidden when the ad field parses to null.
                    if (bannerResp != null) {
                        img_buy_banner.visibility = View.VISIBLE
                        ImageUtil.getInstance().loadImage(getContext(), img_buy_banner, bannerResp.icon)
                    } else {
                        img_buy_banner.visibility = View.GONE
                    }
                    var rechargeList: List<RechargeResp>? = Gson().fromJson(
                        jsonobject!!.optString("list"),
                        object : TypeToken<List<RechargeResp>>() {}.getType()
                    )
                    if (rechargeList == null) {
                        rechargeList = ArrayList()
                    }
                    // A missing or empty list only shows a toast, leaving the previous options and
                    // selection untouched.
                    if (rechargeList!!.size == 0) {
                        showToast("充值金额选项为空")
                        return
                    }
                    // The selection is cleared before new data is set, so a stale mSelectPosition
                    // is never used to index the new list.
                    mSelectItem = null
                    mSelectPosition = -1
                    // In custom mode the total reflects the typed amount, so it is left alone.
                    if (rechangeType == 1) {
                        text_recharge_total.text = "0.00元"
                    }
                    mAdapter!!.setData(rechargeList)
                }

                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                }
            })
    }

    /**
     * Sends the recharge order and hands the returned data string to PayUtils for the chosen
     * channel.
     */
    private fun onRechargeAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // Preset mode sends the option's id as rid, and custom mode sends the typed text as price.
        // The button handler has already checked that the needed value exists.
        if(rechangeType==1){
            map["rid"] = mSelectItem!!.id.toString()
        }else{
            map["price"] = text_money.text.toString()
        }
        map["pay_type"] = mPayType.toString()
        map["screen_type"] = "2"
        onRequestAction(HttpUrls.PAY_RECHARGE_NOW_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestError(response: String) {}
                override fun onRequestSuccess(msg: String, response: String) {
                    val jsonobject = JSONObject(response)
                    val data: String = jsonobject.getString("data")
                    // On a successful payment the callback opens WXPayEntryActivity with payType
                    // 1; on failure it shows the result's memo as a toast.
                    val payUtils = PayUtils(this@RechargeAct, 1, object : IAliPayCallback {
                        override fun aliPaySuccess() {
                            val bundle = Bundle()
                            bundle.putInt("payType", 1)
                            onIntent(WXPayEntryActivity::class.java, bundle)
                        }
                        override fun aliPayFail(result: AliPayResult) {
                            showToast(result.getMemo())
                        }
                    })
                    // mPayType picks the channel inside PayUtils, which receives the same value
                    // already sent as pay_type.
                    payUtils.onPayAction(mPayType!!, data)
                }

                    override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * Fetches fresh user info for the initial load when none was passed in, and again on every
     * pull-to-refresh.
     */
    private fun onLoadUserInfoAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        onRequestAction(HttpUrls.USER_INFO_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestError(response: String) {}
                override fun onRequestSuccess(msg: String, response: String) {
                    val jsonObject: JSONObject  = JSONObject(response).getJSONObject("data")
                    // The userinfo object is parsed first, and then yqm_rule_desc_app and
                    // withdrawal_remark, which sit beside it in the response, are copied onto it.
                    val userInfoResp: UserInfoResp = Gson().fromJson(jsonObject.getString("userinfo"), UserInfoResp::class.java)
                    val yqmRuleDesc: String = jsonObject.getString("yqm_rule_desc_app")
                    val tixiancaozuoshuoming: String = jsonObject.getString("withdrawal_remark")
                    userInfoResp.setYqm_rule_desc(yqmRuleDesc)
                    userInfoResp.setWithdrawal_remark(tixiancaozuoshuoming)
                    // showUserInfo also resets the pending total in preset mode, so a refresh
                    // reapplies the selected option's price or 0.00元.
                    showUserInfo(userInfoResp)
                }

                // Both refresh requests call finishRefresh, so the spinner stops when the first of
                // them finishes.
                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests still in progress are cancelled after the superclass teardown.
        onCancelRequest()
    }
}
