/*
 * Shows one after-sale refund request for an order and lets the buyer act on it. initData fetches
 * the request by the order id from the launching intent. setOrderDetails then fills the fields,
 * calls showTime to choose the timeline rows and setRefundOrderStatus to choose the status text
 * and action buttons, and gives the parsed product list to the adapter. mDetailsObj holds the last
 * loaded record, and the cancel, edit, apply and copy handlers read ids from it, so they depend on
 * a load having finished. Cancelling, returning from the courier or apply screens, and
 * pull-to-refresh all reload the record through onLoadOrderDetailsAction, while an agreed
 * return-and-refund runs a timer that counts down the shipping deadline on each tick.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderItemAdapter
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.OrderResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.utils.CallPhoneUtil
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.io.File

import org.json.JSONObject

/**
 * The class implements the nine-photo delegate so taps on the refund photos open a preview, and
 * the timing listener so onLoading can redraw the countdown; the other delegate callbacks are
 * empty because the grid is only displayed here.
 */
class OrderRefundDetailsAct : ProAct(),BGASortableNinePhotoLayout.Delegate, TimingThread.ITimingThreadListener {
    var mAdapter: OrderItemAdapter? = null
    /**
     * One dialog is shared by both cancel buttons, and each click replaces its click listener
     * before the user can confirm.
     */
    var mTipsDialog: TipsDialog? = null
    /**
     * Holds the last record from the details request and is replaced on every reload; it stays
     * null until the first success, which the copy handler checks for.
     */
    var mDetailsObj:JSONObject?=null
    var mKuaiDiCodeId=0
    /**
     * Created the first time status 2 with a return is rendered, reused across reloads, and
     * stopped in setOrderDetails and onDestroy.
     */
    private var timingThread: TimingThread? = null
    /**
     * Holds the remaining shipping time in seconds, as getTimeFormat reads it; onLoading lowers it
     * by one per tick and stops the timer once it reaches zero.
     */
    var mSendEndTime:Long=0
    /**
     * Only view setup runs here; data arrives later from initData, so mDetailsObj is still null at
     * this point.
     */
    override fun init() {
        setTitle("退款详情")
        initRefreshLayout()
        initOrderRecyclerView()
        mTipsDialog= TipsDialog(getContext())
    }

    override fun initListener() {
        //取消退款
        findViewById<MediumTextView>(R.id.text_cancel_refund)
            ?.setOnClickListener {
                // The dialog is shown first, then filled, and the listener is set last, so
                // confirming cancels whatever record mDetailsObj holds at that moment.
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("温馨提示")
                mTipsDialog!!.setTips("确定要撤销退款吗？")
                mTipsDialog!!.setOnClickListener { view->
                    if (view.id==R.id.tv_confirm){
                        onCancelOrderRefundAction()
                    }
                }
            }
        //编辑快递信息
        findViewById<MediumTextView>(R.id.text_edit_code)
            ?.setOnClickListener {
                // The courier screen gets the order id from this screen's launching intent and the
                // apply id from the loaded record; request code 8888 makes onActivityResult reload
                // on return.
                val bundle= Bundle()
                bundle.putInt("orderId",getOrderId())
                bundle.putInt("refundApplyId",mDetailsObj!!.optInt("id"))
                onIntentForResult(OrderRefundCourierAct::class.java,bundle,8888)
           }
        //取消退款
        findViewById<MediumTextView>(R.id.text_fun_cancel_refund)
            ?.setOnClickListener {
                // This is the same confirm flow as text_cancel_refund; setRefundOrderStatus shows
                // this button only for status 1.
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("温馨提示")
                mTipsDialog!!.setTips("确定要撤销退款吗？")
                mTipsDialog!!.setOnClickListener { view->
                    if (view.id==R.id.tv_confirm){
                        onCancelOrderRefundAction()
                    }
                }
            }
        //客服热线
        findViewById<MediumTextView>(R.id.text_contact)
            ?.setOnClickListener {
                // A new dialog with its own callback is built on each tap, so the listener on
                // mTipsDialog is left alone; only the confirm button dials the number.
                val tipsDialog= TipsDialog(getContext(), object : TipsDialog.OnClick {
                    override fun click(view: View?) {
                        if (view!!.id == R.id.tv_confirm) {
                            CallPhoneUtil.callPhoneToDial(getContext(),getKefuMobile())
                        }
                    }
                })
                tipsDialog.show()
                tipsDialog.setTipsTitle("客服热线")
                tipsDialog.setTips(getKefuMobile())
                tipsDialog.setCancelText("取消")
                tipsDialog.setConfirmText("确认")
            }

        //重新申请退款
        findViewById<MediumTextView>(R.id.text_apply_again)
            ?.setOnClickListener {
                // Passes the order id, apply id, part flag and product ids of the current record,
                // so the apply screen works on the same items; request code 8888 reloads this
                // screen when it returns.
                val bundle= Bundle()
                bundle.putInt("orderId", mDetailsObj!!.optInt("order_id"))
                bundle.putInt("refundApplyId", mDetailsObj!!.optInt("id"))
                bundle.putInt("is_part", mDetailsObj!!.optInt("is_part"))
                bundle.putString("productIds", mDetailsObj!!.optString("product_id"))
                onIntentForResult(OrderRefundApplyAct::class.java,bundle,8888)
            }
        //申请退款
        findViewById<MediumTextView>(R.id.text_fun_apply_refund)
            ?.setOnClickListener {
                // Sends the same extras as text_apply_again; setRefundOrderStatus shows this
                // button only for status 0.
                val bundle= Bundle()
                bundle.putInt("orderId", mDetailsObj!!.optInt("order_id"))
                bundle.putInt("refundApplyId", mDetailsObj!!.optInt("id"))
                bundle.putInt("is_part", mDetailsObj!!.optInt("is_part"))
                bundle.putString("productIds", mDetailsObj!!.optString("product_id"))
                onIntentForResult(OrderRefundApplyAct::class.java,bundle,8888)
            }
        //复制商家信息
        findViewById<MediumTextView>(R.id.textCopy)
            ?.setOnClickListener {
                // This is the only handler that checks for a record that has not loaded yet.
                if (mDetailsObj==null){
                    showToast("平台收货信息有误")
                    return@setOnClickListener
                }
                // Joins person, mobile and address with single spaces, so a name, number and
                // address come out as "name number address"; optString gives an empty string for a
                // missing key, so the join does not fail.
                val info=mDetailsObj!!.optString("WEB_ACCEPT_PERSON")+" "+
                        mDetailsObj!!.optString("WEB_ACCEPT_MOBILE").toString() +
                        " "+mDetailsObj!!.optString("WEB_ACCEPT_ADDRESS")
                //获取剪贴板管理器：
                val cm: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 创建普通字符型ClipData
                val mClipData = ClipData.newPlainText(null, info)
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData)
                showToast("收货信息已复制到粘贴板")
            }
    }

    override fun initData() {
        // The first load shows a loading view that onRequestFinish hides; pull-to-refresh reuses
        // the same request without it.
        showLoading("")
        onLoadOrderDetailsAction()
    }

    /**
     * Pull-to-refresh reloads the record; load-more is enabled, but its listener only ends the
     * gesture, and each finished request marks that no more data exists.
     */
    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.setOnRefreshListener {
            onLoadOrderDetailsAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.setOnLoadMoreListener {
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.finishLoadMore()
        }
    }

    private fun initOrderRecyclerView() {
        val layoutManager = LinearLayoutManager(getContext())
        findViewById<RecyclerView>(R.id.recyclerView)!!.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView)!!.isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView)!!.isFocusableInTouchMode = false
        layoutManager.isSmoothScrollbarEnabled = true
        findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = layoutManager
        mAdapter = OrderItemAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        mAdapter!!.isShowRefund=false
        findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView)!!.itemAnimator =
            DefaultItemAnimator()
        // The spec open and close buttons flip the item's isOpen and redraw the whole list; a tap
        // on the row opens product details with the item's product_id as pId.
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item: OrderResp.SonListResp = mAdapter!!.getData()[position] as OrderResp.SonListResp
            if (view.id == R.id.open_spec_layout || view.id == R.id.close_spec_layout) {
                item.isOpen = !item.isOpen
                mAdapter!!.notifyDataSetChanged()
            }else if (view.id==R.id.itemLayout){
                val bundle= Bundle()
                bundle.putInt("pId",item.product_id)
                onIntent(ShopDetailsNewAct::class.java,bundle)
            }
        }
    }

    fun getOrderId(): Int {
        // A missing extras bundle and a missing key both give 0, which onLoadOrderDetailsAction
        // treats as no order.
        return intent.extras?.getInt("orderId", 0) ?: return 0
    }
    /**
     * The old timer is stopped before mSendEndTime is replaced; then showTime and
     * setRefundOrderStatus run, and the latter may restart the timer with the new value.
     */
    private fun setOrderDetails(orderObj:JSONObject){
        mDetailsObj=orderObj
        if (timingThread!=null){
            timingThread!!.stopThread()
        }
        // Read on every load, but only status 2 with a return uses it, through onLoading.
        mSendEndTime=orderObj.optLong("order_jh_out_time")
        findViewById<RegularTextView>(R.id.text_refund_code)!!.text=orderObj.optString("order_number")
        showTime(orderObj)
        // apply_type 1 gets the refund-only label, and any other value gets the return-and-refund
        // label.
        findViewById<RegularTextView>(R.id.text_refund_type)!!?.text=if (orderObj.optInt("apply_type")==1) "仅退款" else "退货退款"
        findViewById<RegularTextView>(R.id.text_refund_why)!!?.text=orderObj.optString("apply_reason")
        // stringToFormat is applied to the raw price string before the currency sign is added in
        // front.
        findViewById<RegularTextView>(R.id.text_refund_price)!!?.text="¥" + stringToFormat(orderObj.optString("refund_price"))
        findViewById<RegularTextView>(R.id.text_refund_remark)!!?.text= orderObj.optString("content")
        // Name and mobile are separated by a tab here, while the copy handler separates them with
        // spaces.
        findViewById<RegularTextView>(R.id.textRecordName)!!?.text=orderObj.optString("WEB_ACCEPT_PERSON") + "\t" + orderObj.optString("WEB_ACCEPT_MOBILE")
        findViewById<RegularTextView>(R.id.textRecordAddress)!!?.text=orderObj.optString("WEB_ACCEPT_ADDRESS")
        setRefundOrderStatus(orderObj)
        val sonListStr=orderObj.optString("son_list")
        // son_list is itself a JSON string, which Gson decodes into typed items for
        // OrderItemAdapter.
        val list: List<OrderResp.SonListResp> = Gson().fromJson(sonListStr, object : TypeToken<List<OrderResp.SonListResp?>?>() {}.getType()
        )
        setOrderProductList(list)
    }
    private fun setOrderProductList(resp: List<OrderResp.SonListResp>?) {

        mAdapter!!.setData(resp)
    }

    /**
     * Every optional panel and button is hidden first, so a reload with a new status leaves none
     * of them over from the last render.
     */
    fun setRefundOrderStatus(orderObj:JSONObject) {
        findViewById<RelativeLayout>(R.id.fun_layout)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.refund_layout1)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.refund_layout2)?.visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_fun_cancel_refund)?.visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_fun_apply_refund)?.visibility = View.GONE
        val statusObj=orderObj.optJSONObject("order_status")
        // The server message is the default status text; among the branches below, only status 0
        // replaces it.
        findViewById<BoldTextView>(R.id.text_refund_status)?.text= statusObj.optString("msg")
        val applyStatus=statusObj.optInt("orderStatus")
        val applyType=orderObj.optInt("apply_type")
        when (applyStatus) {
            0 -> {    //0已撤消 1待审核 2已同意 3已拒绝 4待收货  5已退款 6已收货
            findViewById<BoldTextView>(R.id.text_refund_status)?.text= "已撤销"
            findViewById<BoldTextView>(R.id.text_refund_status)?.setTextColor(Color.parseColor("#000000"))
            findViewById<MediumTextView>(R.id.text_refund_status_msg)?.text="您已撤销退款申请，可重新发起退款申请"
            findViewById<RelativeLayout>(R.id.fun_layout)?.visibility = View.VISIBLE
            findViewById<MediumTextView>(R.id.text_fun_apply_refund)?.visibility = View.VISIBLE
        }
            1 -> {
                //1待审核
                findViewById<BoldTextView>(R.id.text_refund_status)?.setTextColor(Color.parseColor("#16CFD0"))
                findViewById<MediumTextView>(R.id.text_refund_status_msg)?.text="您已提交退款申请，等待商家处理"
                findViewById<RelativeLayout>(R.id.fun_layout)?.visibility = View.VISIBLE
                findViewById<MediumTextView>(R.id.text_fun_cancel_refund)?.visibility = View.VISIBLE
            }
            // Status 2 splits on apply_type: type 1 only says when the money comes back, and any
            // other type asks for the goods back and starts the countdown.
            2 -> //2已同意
                if (applyType==1){
                    //仅退款
                    findViewById<BoldTextView>(R.id.text_refund_status)?.setTextColor(Color.parseColor("#16CFD0"))
                    val spanStr=SpannableString("退款将于5个工作日内退至您的账户")
                    // Colors characters 4 to 8, the five-working-days part: in "退款将于5个工作日内…" index
                    // 4 is the digit 5, and the end index 9 is exclusive.
                    spanStr.setSpan(ForegroundColorSpan(Color.parseColor("#01C3C5")),4,9,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    findViewById<MediumTextView>(R.id.text_refund_status_msg)?.text= spanStr
                }else{
                    //退货退款
                    findViewById<BoldTextView>(R.id.text_refund_status)?.setTextColor(Color.parseColor("#16CFD0"))
                    // This is only the initial text; each onLoading tick overwrites it with the
                    // live remaining time.
                    findViewById<MediumTextView>(R.id.text_refund_status_msg)?.text="商家已同意退款，请在5天内寄回商品"
                    findViewById<RelativeLayout>(R.id.fun_layout)?.visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.refund_layout1)?.visibility = View.VISIBLE
                    // The timer and its listener are set up once; later status-2 renders only
                    // start it again after setOrderDetails has stopped it.
                    if (timingThread==null) {
                        timingThread = TimingThread()
                        timingThread!!.setThreadDelayMillis(1000)
                        timingThread!!.setLoadListener(this)
                    }
                    //开始运行线程
                    timingThread!!.startThread()
                }
        // For a refused request, fun_layout is shown together with refund_layout2.
        3 -> {
            //3已拒绝
            findViewById<BoldTextView>(R.id.text_refund_status)?.setTextColor(Color.parseColor("#000000"))
            findViewById<MediumTextView>(R.id.text_refund_status_msg)?.text="商家拒绝了您的退款申请"
            findViewById<RelativeLayout>(R.id.fun_layout)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.refund_layout2)?.visibility = View.VISIBLE
        }
            4 -> {
                //4待收货
                if (applyType==2){
                    findViewById<BoldTextView>(R.id.text_refund_status)?.setTextColor(Color.parseColor("#16CFD0"))
                    findViewById<MediumTextView>(R.id.text_refund_status_msg)?.text="退款商品已寄出，商家收到后会尽快给您操作退款"
                }
                findViewById<RelativeLayout>(R.id.fun_layout)?.visibility = View.GONE

            }
            5 -> {
                //5已退款
                findViewById<BoldTextView>(R.id.text_refund_status)?.setTextColor(Color.parseColor("#16CFD0"))
                findViewById<MediumTextView>(R.id.text_refund_status_msg)?.text="订单金额已退回至您的账户，请注意查收"
                findViewById<RelativeLayout>(R.id.fun_layout)?.visibility = View.GONE
            }
            6 -> {
                //6已收货
                if (applyType==2){
                    findViewById<BoldTextView>(R.id.text_refund_status)?.setTextColor(Color.parseColor("#16CFD0"))
                    val spanStr=SpannableString("退款将于5个工作日内退至您的账户")
                    // Uses the same 4 to 9 span as status 2, here colored with the status color.
                    spanStr.setSpan(ForegroundColorSpan(Color.parseColor("#16CFD0")),4,9,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    findViewById<MediumTextView>(R.id.text_refund_status_msg)?.text= spanStr
                }
                findViewById<RelativeLayout>(R.id.fun_layout)?.visibility = View.GONE
            }
            else -> {}
        }
    }
    /**
     * Always sets the apply time, hides every other timeline row and its divider, then shows again
     * the rows that fit the current status.
     */
    private fun showTime(item:JSONObject){
        findViewById<RegularTextView>(R.id.text_apply_time)!!.setText(item.optString("create_date"))
        findViewById<LinearLayout>(R.id.cancel_time_layout)?.visibility=View.GONE
        findViewById<View>(R.id.cancel_time_line)?.visibility=View.GONE
        findViewById<LinearLayout>(R.id.refuse_time_layout)?.visibility=View.GONE
        findViewById<View>(R.id.refuse_time_line)?.visibility=View.GONE
        findViewById<LinearLayout>(R.id.agree_time_layout)?.visibility=View.GONE
        findViewById<View>(R.id.agree_time_line)?.visibility=View.GONE
        findViewById<LinearLayout>(R.id.send_time_layout)?.visibility=View.GONE
        findViewById<View>(R.id.send_time_line)?.visibility=View.GONE
        findViewById<LinearLayout>(R.id.record_time_layout)?.visibility=View.GONE
        findViewById<View>(R.id.record_time_line)?.visibility=View.GONE
        findViewById<LinearLayout>(R.id.payment_time_layout)?.visibility=View.GONE
        findViewById<View>(R.id.payment_time_line)?.visibility=View.GONE
        findViewById<LinearLayout>(R.id.kuaidi_code_layout)?.visibility=View.GONE
        findViewById<View>(R.id.vKuaidiLine)?.visibility=View.GONE
        findViewById<LinearLayout>(R.id.kuaidi_company_layout)?.visibility=View.GONE
        findViewById<View>(R.id.vKuaidiCompanyLine)?.visibility=View.GONE
        findViewById<LinearLayout>(R.id.platformLayout)?.visibility=View.GONE

        val applyType=item.optInt("apply_type")
        var applyStatus=0
        val statusObj=item.optJSONObject("order_status")
        // Status 1 and unknown values fall to the else branch, so only the apply time is shown.
        applyStatus=statusObj.optInt("orderStatus")
        //0已撤消 2已同意 3已拒绝 4待收货 5已退款 6已收货
        when (applyStatus) {
            0 ->//撤销时间
            {
                val time = item.optString("update_date")
                findViewById<LinearLayout>(R.id.cancel_time_layout)?.visibility=View.VISIBLE
                findViewById<View>(R.id.cancel_time_line)?.visibility=View.VISIBLE
                findViewById<RegularTextView>(R.id.text_cancel_time)!!.setText(time)
            }
            // Rows add up by status: status 5 with apply_type 2 shows check, shipping, tracking
            // number, courier and refund time plus platformLayout, while status 5 with apply_type
            // 1 shows only the check and refund times.
            2, 4, 5, 6 -> {
                val time = item.optString("check_date") //审核时间
                findViewById<LinearLayout>(R.id.agree_time_layout)?.visibility=View.VISIBLE
                findViewById<View>(R.id.agree_time_line)?.visibility=View.VISIBLE
                findViewById<RegularTextView>(R.id.text_agree_time)!!.setText(time)
                if (applyStatus == 4 || applyStatus == 5 || applyStatus == 6) {
                    //待收货  5已退款 6已收货
                    if (applyType == 2) {
                        //退货退款
                        val sendTime = item.optString("kuaidi_date") //发货时间 快递信息 收货信息
                        findViewById<LinearLayout>(R.id.send_time_layout)?.visibility=View.VISIBLE
                        findViewById<View>(R.id.send_time_line)?.visibility=View.VISIBLE
                        findViewById<RegularTextView>(R.id.text_send_time)!!.setText( sendTime)
                        val kuaidiCode = item.optString("kuaidi_hao") //退货单号
                        findViewById<LinearLayout>(R.id.kuaidi_code_layout)?.visibility=View.VISIBLE
                        findViewById<RegularTextView>(R.id.text_kuaidi_code)!!.setText(kuaidiCode)
                        findViewById<View>(R.id.vKuaidiLine)?.visibility=View.VISIBLE
                        val kuaidiName = item.optString("kuaidi_company") //退货物流
                        findViewById<LinearLayout>(R.id.kuaidi_company_layout)?.visibility=View.VISIBLE
                        findViewById<RegularTextView>(R.id.text_kuaidi_company)!!.setText(kuaidiName)
                        findViewById<View>(R.id.vKuaidiCompanyLine)?.visibility=View.VISIBLE
                    }
                }
                if (applyStatus == 6) {
                    val recordTime = item.optString("sh_date") //收货时间
                    findViewById<LinearLayout>(R.id.record_time_layout)?.visibility=View.VISIBLE
                    findViewById<View>(R.id.record_time_line)?.visibility=View.VISIBLE
                    findViewById<RegularTextView>(R.id.text_record_time)!!.setText(recordTime)
                }
                if (applyStatus == 5) {
                    //5已退款
                    val paymentTime = item.optString("refund_date") //退款时间
                    findViewById<LinearLayout>(R.id.payment_time_layout)?.visibility=View.VISIBLE
                    findViewById<View>(R.id.payment_time_line)?.visibility=View.VISIBLE
                    findViewById<RegularTextView>(R.id.text_payment_time)!!.setText(paymentTime)
                }
                // The platform receiving address, which the copy button copies, is shown only for
                // return-and-refund.
                if (applyType == 2) {
                    findViewById<LinearLayout>(R.id.platformLayout)?.visibility=View.VISIBLE
                }
            }
            3 -> {
                val time = item.optString("check_date") //审核时间
                findViewById<LinearLayout>(R.id.refuse_time_layout)?.visibility=View.VISIBLE
                findViewById<View>(R.id.refuse_time_line)?.visibility=View.VISIBLE
                findViewById<RegularTextView>(R.id.text_refuse_time)!!.setText(time)
            }
            else -> {}
        }
    }
    /**
     * An empty list hides the photo row and its divider; otherwise the delegate is set so taps
     * reach onClickNinePhotoItem. This runs only when the response has imgarr, so a reload without
     * it keeps the previous photo state.
     */
    private fun setOrderTakePhoto(imgList:ArrayList<String>) {
        if (imgList.size==0){
            findViewById<LinearLayout>(R.id.text_refund_take_photo)?.visibility=View.GONE
            findViewById<View>(R.id.refund_take_photo_line)?.visibility=View.GONE
        }else {
            findViewById<LinearLayout>(R.id.text_refund_take_photo)?.visibility=View.VISIBLE
            findViewById<View>(R.id.refund_take_photo_line)?.visibility=View.VISIBLE
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
                ?.setData(imgList)
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)
                ?.setDelegate(this)
        }
    }
    private fun onLoadOrderDetailsAction() {
        // With no valid order id, a toast is shown and the refresh indicator is finished.
        if (getOrderId() == 0) {
            showToast("订单信息有误")
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.finishRefresh()
            return
        }
        // The request sends uid, token and the order id under the key id.
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["id"] = getOrderId().toString()
        onRequestAction(
            HttpUrls.ORDER_REFUND_DETAILS_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)
                    val orderObj=json.optJSONObject("data")
                    setOrderDetails(orderObj)
                    // Each imgarr entry is an object, and its imgurl values are collected in array
                    // order before the grid is filled.
                    val imgArray=orderObj.optJSONArray("imgarr")
                    if (imgArray!=null){
                        val imgList=ArrayList<String>()
                        val len=imgArray.length()
                        for (x in 0 until len){
                            val imgObj=imgArray.optJSONObject(x)
                            imgList.add(imgObj.optString("imgurl"))
                        }
                        setOrderTakePhoto(imgList)
                    }
                }

                // An error adds nothing here; onRequestFinish still clears the loading view and
                // ends both refresh gestures.
                override fun onRequestError(response: String) {}
                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.finishLoadMoreWithNoMoreData()
                }
            })
    }

    //取消退款
    private fun onCancelOrderRefundAction(){
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // The cancel request names the order and the after-sale record by the ids in the loaded
        // record.
        map["order_id"] = mDetailsObj!!.optString("order_id")
        map["buyafter_id"] = mDetailsObj!!.optString("id")
        onRequestAction(
            HttpUrls.ORDER_REFUND_CANCEL_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                // The flag lives in each callback object, so every cancel request starts with it
                // false.
                var reloading = false
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    // The loading shown in onCancelOrderRefundAction is then hidden only by the
                    // reload's onRequestFinish.
                    reloading = true
                    showLoading("")
                    onLoadOrderDetailsAction()
                }
                override fun onRequestError(response: String) {
                    showToast("撤销失败")
                }
                // A refused or failed cancel starts no reload, so its loading is hidden here.
                override fun onRequestFinish() {
                    if (!reloading) hideLoading()
                }
            })
    }

    /**
     * Both the courier screen and the apply screen use 8888, and the record reloads whatever
     * resultCode comes back, including a plain back press.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 8888) {
            showLoading("")
            onLoadOrderDetailsAction()
        }
    }

    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: ArrayList<String>?
    ) {

    }

    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
    }

    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
        // Previewed images are saved under the album path; a grid with one photo opens a single
        // preview, and a larger grid opens a gallery at the tapped position.
        val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        val intent = BGAPhotoPreviewActivity.IntentBuilder(mContext)
            .saveImgDir(file)
        if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.itemCount == 1) {
            // 预览单张图片
            intent.previewPhoto(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.data?.get(0))
        } else if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.itemCount!! > 1) {
            // 预览多张图片
            intent.previewPhotos(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos)?.data)
                .currentPosition(position)
        }
        mContext.startActivity(intent.build())
    }

    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: ArrayList<String>?
    ) {
    }

    /**
     * Each tick redraws the shipping-deadline message from mSendEndTime and then lowers it by one;
     * at zero the timer stops and the last text stays on screen.
     */
    override fun onLoading() {
        if (mSendEndTime==0L){
            timingThread!!.stopThread()
            return
        }
        val timeStr=getTimeFormat(mSendEndTime)
        val spanStr=SpannableString("商家已同意退款，请在${timeStr}内寄回商品")
        var spanWhat= ForegroundColorSpan(Color.parseColor("#16CFD0"))
        // The text before the time is ten characters long, so the span starts at 10; with timeStr
        // "01天02小时03分", which is 10 characters, it covers 10 to 20.
        spanStr.setSpan(spanWhat,10,10+timeStr.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<MediumTextView>(R.id.text_refund_status_msg)?.text= spanStr
        mSendEndTime--
    }
    /**
     * Splits a count of seconds into days, hours and minutes, padding each below 10 to two digits
     * and dropping leftover seconds. For example, 93784 gives 1 day, then 7384 left for 2 hours,
     * then 184 seconds within the hour for 3 minutes, so "01天02小时03分".
     */
    fun getTimeFormat(mss:Long): String {
        val aDay=86400
        val anHour=3600
        val aMinute=60
        var day=mss/aDay
        var aHour=mss%aDay/anHour
        // mss%anHour is the remainder within the current hour, because an hour divides a day
        // evenly.
        var aMin=mss%anHour/aMinute

        var dayStr=day.toString()
        if (day<10){
           dayStr="0"+day
        }
        var aHourStr=aHour.toString()
        if (aHour<10){
            aHourStr="0"+aHour
        }
        var aMinStr=aMin.toString()
        if (aMin<10){
            aMinStr="0"+aMin
        }
        return "${dayStr}天${aHourStr}小时${aMinStr}分"
    }
    /**
     * Pending requests are cancelled, and the timer is stopped and dropped so its listener is not
     * left running after the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        if (timingThread!=null){
            timingThread!!.stopThread()
            timingThread=null
        }
    }
    /**
     * This layout supplies every view id looked up in this class.
     */
    override fun getLayoutId(): Int {
        return R.layout.act_order_refund_details
    }
}
