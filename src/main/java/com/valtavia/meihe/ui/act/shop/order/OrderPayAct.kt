/*
 * Runs the checkout screen for one prepaid order passed in the intent extras, shows its price,
 * balance and a per-second payment countdown, and submits payment with the chosen method. initData
 * reads the order and starts the TimingThread, whose onLoading callbacks decrement mCurrentTime
 * and close the screen when it reaches zero. Choosing a method sets mPayType (1, 2 or 3) and
 * refreshes the radio icons, and btn_pay sends the pay request. On success, type 3 goes straight
 * to WXPayEntryActivity, while types 1 and 2 hand the response's "data" string to PayUtils.
 * onDestroy stops the timer and cancels pending requests.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.os.Bundle
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.OrderPrepayResp
import com.valtavia.meihe.utils.PriceUtils
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.valtavia.meihe.utils.pay.PayContact
import com.valtavia.meihe.utils.pay.PayUtils
import com.valtavia.meihe.utils.pay.alipay.AliPayResult
import com.valtavia.meihe.utils.pay.alipay.IAliPayCallback
import com.valtavia.meihe.wxapi.WXPayEntryActivity
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.act_order_pay.*
import org.json.JSONObject

/**
 * 支付订单
 *
 */
class OrderPayAct : ProAct(), TimingThread.ITimingThreadListener {

    /**
     * Remaining payment seconds, seeded from zfend_time and decremented once per timer tick.
     */
    private var mCurrentTime: Long? = 0
    /**
     * Selected method: 0 means none chosen and blocks payment, 1 is the zfb layout, 2 is the wx
     * layout and 3 is the meihe balance.
     */
    var mPayType: Int = 0
    private var timingThread: TimingThread? = null

    override fun init() {
        setTitle("收银台")
        isInterceptBack(true)
    }

    override fun initListener() {
        wx_layout.setOnClickListener {
            mPayType = 2
            setPayType()
        }
        zfb_layout.setOnClickListener {
            mPayType = 1
            setPayType()
        }
        meihe_layout.setOnClickListener {
            mPayType = 3
            setPayType()
        }
        btn_pay.setOnClickListener {
            onPayOrderAction()
        }
    }

    override fun initData() {
        val orderPrepay = getPrepayOrder()
        if (orderPrepay == null) {
            showToast("订单信息有误")
            return
        }
        // Both amounts go through stringToFormat before display, and the price is then formatted
        // by PriceUtils.
        text_pay_price.text = PriceUtils.formatPrice(stringToFormat(orderPrepay.pay_price.toString()))
        text_meihe_balance.text = "可用美禾币：${stringToFormat(orderPrepay.balance.toString())}"
        mCurrentTime = orderPrepay.zfend_time
        // Integer division truncates, so 5400 seconds shows as 1 hour and 7200 shows as 2.
        val endHours= orderPrepay.zfend_time!! / 3600
        text_end_minutes.text = "下单后请在${endHours}小时内付款，超时未付款的订单将被关闭"

        // The thread is created only once and then reused, and onDestroy stops it and clears it.
        if (timingThread == null){
            timingThread = TimingThread()
            timingThread!!.threadDelayMillis = 1000
            timingThread!!.setLoadListener(this)
        }
        timingThread!!.startThread()
    }

    /**
     * Resets all three icons first so that only one ever shows as selected, and any value other
     * than 1 or 2 highlights the meihe option.
     */
    private fun setPayType() {
        img_choose_wx.setImageResource(R.mipmap.pic_pay_normal)
        img_choose_zfb.setImageResource(R.mipmap.pic_pay_normal)
        img_choose_meihe.setImageResource(R.mipmap.pic_pay_normal)
        when (mPayType) {
            1 -> img_choose_zfb.setImageResource(R.mipmap.pic_pay_select)
            2 -> img_choose_wx.setImageResource(R.mipmap.pic_pay_select)
            else -> img_choose_meihe.setImageResource(R.mipmap.pic_pay_select)
        }
    }

    private fun getPrepayOrder() : OrderPrepayResp? {
        // Reads the order serialized under "prepayOrder", and with no extras at all it returns
        // null.
        return if (intent.extras != null) intent.extras!!.getSerializable("prepayOrder") as OrderPrepayResp
        else null
    }

    private fun getDataType(): Int {
        // Falls back to 1 when there are no extras or no "dataType" key.
        return if (intent.extras != null) intent.extras!!.getInt("dataType",1)
        else 1
    }

    /**
     * 未安装微信弹窗
     */
    fun showErrorDialog(){
        val dialog = TipsDialog(getContext())
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请先下载微信APP，才能使用微信支付")
    }

    /**
     * 创建订单交易
     *
     */
    private fun onPayOrderAction()  {
        if (mPayType == 0){
            showToast("请选择支付方式")
            return
        }
        val order = getPrepayOrder()
        if (order == null) {
            showToast("订单信息有误")
            return
        }
        // wx payment needs the app installed, and balance payment needs the balance to cover
        // pay_price, so both are checked before any request is sent.
        if (mPayType == 2) {
            val isWxInstall = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)
            HHLog.w("是否安装微信：$isWxInstall")
            if (!isWxInstall) {
                showErrorDialog()
                return
            }
        } else if (mPayType == 3){
            if (order.balance < order.pay_price){
                showToast("当前余额不足")
                return
            }
        }

        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["order_number"] = order.order_number
        map["pay_type"] = mPayType.toString()
        // The data_type is whatever the caller passed in, and screen_type is always sent as "2".
        map["data_type"] = getDataType().toString()
        map["screen_type"] = "2"
        onRequestAction(HttpUrls.ORDER_PAY_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                hideLoading()
                // Stores the order id in PayContact's shared field before leaving the screen.
                PayContact.ORDER_ID = order.order_id
                if (mPayType == 3){
                    // Balance payment completes on the server side, so there is no SDK step and it
                    // goes directly to the result screen with payType 1.
                    PayContact.ORDER_TYPE = 2
                    val bundle = Bundle()
                    bundle.putInt("payType", 1)
                    onIntent(WXPayEntryActivity::class.java, bundle)
                } else{
                    val data = JSONObject(response)
                    // For zfb and wx, the "data" field of the response is passed unchanged to
                    // PayUtils, together with mPayType.
                    val state = data.getString("data")
                    val payUtils = PayUtils(this@OrderPayAct,2, object : IAliPayCallback {
                        override fun aliPaySuccess() {
                            val bundle = Bundle()
                            bundle.putInt("payType", 1)
                            onIntent(WXPayEntryActivity::class.java, bundle)
                        }

                        override fun aliPayFail(result: AliPayResult) {
                            // Failure only shows the result memo and leaves the user on this
                            // screen to retry.
                            showToast(result.memo)
                        }
                    })
                    payUtils.onPayAction(mPayType,state)
                }
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {}
        })
    }


    override fun onLoading() {
        // When the countdown reaches 0 the screen is closed.
        if (mCurrentTime != null && mCurrentTime == 0L){
            finish()
        }
        text_end_time.text = "支付剩余时间：${getTimeFormat(mCurrentTime!!)}"
        mCurrentTime = mCurrentTime!! - 1
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds, for example 3725 becomes h=1,
     * min=2, sed=5, giving "01:02:05".
     */
    fun getTimeFormat(time:Long):String{
        val h = time / 3600                                           // 时
        val min = time % 3600 / 60                               // 分
        val sed = time % 3600 %60                                // 秒
        return "${if (h < 10) "0$h" else h}:${if (min < 10) "0$min" else min}:${if (sed < 10) "0$sed" else sed}"
    }

    override fun onBackAction() {
        super.onBackAction()

        val dialog = TipsDialog(getContext()) {
            // Only the cancel button ("放弃") closes the screen, and the confirm button leaves the
            // user on the payment page.
            if (it.id == R.id.tv_cancel){
                finish()
            }
        }
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("是否放弃本次付款")
        dialog.setCancelText("放弃")
        dialog.setConfirmText("继续付款")
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        // Stops the ticks so that onLoading no longer touches the views after destruction.
        if (timingThread != null) {
            timingThread!!.stopThread()
            timingThread = null
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_pay
    }
}
