/*
 * Shows one shop order's details and the actions allowed in its current status: pay, cancel,
 * confirm receipt, refund, comment, delete and logistics. Each load posts uid, token, order_id and
 * after_type, fills the gift list straight from the raw JSON, and parses the rest with Gson into
 * OrderDetailsResp. It then sets, in order, the status area, address, product list, price and time
 * fields, and the photos. mDetails holds the last loaded order and every click handler reads it,
 * so actions work only after a load has succeeded. For an unpaid order a TimingThread calls
 * onLoading, which counts mPayEndTime down and redraws the payment deadline, and any screen opened
 * with request code 8888 triggers a full reload when it returns.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderGiftAdapter
import com.valtavia.meihe.adapter.shop.order.OrderItemAdapter
import com.valtavia.meihe.base.BaseSDPath
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.GiftResp
import com.valtavia.meihe.http.resp.ImgResp
import com.valtavia.meihe.http.resp.LogisticsResp
import com.valtavia.meihe.http.resp.OrderCommentItem
import com.valtavia.meihe.http.resp.OrderDetailsResp
import com.valtavia.meihe.http.resp.OrderPrepayResp
import com.valtavia.meihe.http.resp.OrderResp
import com.valtavia.meihe.http.resp.OrderStatusResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.utils.PriceUtils
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import com.valtavia.meihe.utils.dialog.OrderWuliuDialog
import com.valtavia.meihe.utils.dialog.TipsDialog

import java.io.File

import kotlinx.android.synthetic.main.act_order_details.*

import org.json.JSONException
import org.json.JSONObject

/**
 * 订单详情
 */
class OrderDetailsAct : ProAct(), BGASortableNinePhotoLayout.Delegate, TimingThread.ITimingThreadListener {

    /**
     * Last successfully parsed order. It stays null until the first load succeeds, and the
     * handlers below dereference it with !!.
     */
    var mDetails: OrderDetailsResp? = null
    var mTipsDialog: TipsDialog? = null
    var mAdapter: OrderItemAdapter? = null
    var mGiftAdapter: OrderGiftAdapter? = null
    /**
     * Seconds left to pay, taken from zfend_time. onLoading decrements it once per tick, and the
     * pay button forwards its current value to the payment screen.
     */
    var mPayEndTime: Long = 0
    /**
     * Account balance from the details response. It is refreshed only for orders without an
     * after-sale status, and it is passed on to OrderPayAct.
     */
    var mBalance: Double = 0.toDouble()
    /**
     * Created when an unpaid status is first shown and reused on later reloads. It is stopped
     * before each reload's status update and released in onDestroy.
     */
    private var timingThread: TimingThread? = null

    override fun getLayoutId(): Int {
        return R.layout.act_order_details
    }

    override fun init() {
        setTitle("订单详情")
        initRefreshLayout()
        initOrderRecyclerView()
        // One TipsDialog is shared by cancel, delete and confirm receipt. Each button replaces the
        // dialog's click listener before use, so the confirm action always belongs to the button
        // tapped last.
        mTipsDialog = TipsDialog(getContext())
    }

    override fun initListener() {
        text_wuliu.setOnClickListener {
            // With several logistics entries the user picks one in OrderWuliuDialog. Otherwise the
            // first entry is used directly, so this path expects the order to have at least one
            // entry.
            if (mDetails!!.getWuliu().size > 1) {
                val dialog = OrderWuliuDialog(getContext(), object : OrderWuliuDialog.OnClick {
                    override fun click(wuliu: LogisticsResp) {
                        val bundle = Bundle()
                        bundle.putInt("orderId", wuliu.getOrder_id())
                        bundle.putString("wuliu_number", wuliu.getWuliu_number())
                        onIntent(OrderLogisticsDetailsAct::class.java, bundle)
                    }
                })
                dialog.show()
                dialog.setWuLiuList(mDetails!!.getWuliu())
            } else {
                val bundle = Bundle()
                bundle.putInt("orderId", mDetails!!.getWuliu()[0].getOrder_id())
                bundle.putString("wuliu_number", mDetails!!.getWuliu()[0].getWuliu_number())
                onIntent(OrderLogisticsDetailsAct::class.java, bundle)
            }
        }
        text_cancel.setOnClickListener {
            mTipsDialog!!.show()
            mTipsDialog!!.setTipsTitle("提示")
            mTipsDialog!!.setTips("确定要取消该订单吗？")
            // Only the dialog's confirm button sends the request; taps on any other view id do
            // nothing here.
            mTipsDialog!!.setOnClickListener { v ->
                if (v.id == R.id.tv_confirm) onCancelOrderAction(
                    mDetails!!.id,
                    HttpUrls.ORDER_CANCEL_URL
                )
            }
        }
        text_delete.setOnClickListener {
            mTipsDialog!!.show()
            mTipsDialog!!.setTipsTitle("提示")
            mTipsDialog!!.setTips("确定要删除该订单吗？")
            mTipsDialog!!.setOnClickListener { v ->
                if (v.id == R.id.tv_confirm) onDelOrderAction(
                    mDetails!!.id,
                    HttpUrls.ORDER_DELETE_URL
                )
            }
        }
        text_confirm.setOnClickListener {
            mTipsDialog!!.show()
            mTipsDialog!!.setTipsTitle("温馨提示")
            mTipsDialog!!.setTips("请务必确认您已经收到货，确认收货后不可退款")
            // Receipt confirmation reuses onCancelOrderAction with the accept URL. That method
            // only posts the order id to whatever URL it gets and then reloads.
            mTipsDialog!!.setOnClickListener { v ->
                if (v.id == R.id.tv_confirm) onCancelOrderAction(
                    mDetails!!.id,
                    HttpUrls.ORDER_ACCEPT_URL
                )
            }
        }
        text_pay.setOnClickListener {
            // Builds the prepay payload from the loaded order plus the live countdown and balance.
            // The dataType value 2 is passed to OrderPayAct as it stands.
            val resp = OrderPrepayResp()
            resp.setOrder_number(mDetails!!.order_number)
            resp.setOrder_id(mDetails!!.id)
            resp.setUid(mDetails!!.uid)
            resp.setPay_price(mDetails!!.pay_price)
            resp.setZfend_time(mPayEndTime)
            resp.setBalance(mBalance)
            val bundle = Bundle()
            bundle.putSerializable("prepayOrder", resp)
            bundle.putInt("dataType", 2)
            onIntentForResult(OrderPayAct::class.java, bundle, 8888)
        }
        text_apply_refund.setOnClickListener {
            val bundle = Bundle()
            // The refund screen receives afterType 2 and the order id from this activity's intent,
            // not the id in mDetails.
            bundle.putInt("afterType", 2)
            bundle.putInt("orderId", getOrderId())
            onIntentForResult(OrderRefundApplyGoodsAct::class.java, bundle, 8888)

        }
        text_add_comment.setOnClickListener {

            // Builds one comment entry per product row and skips rows whose after_status is 5. The
            // rows are read from the adapter, so the list reflects the last setData call.
            val list = ArrayList<OrderCommentItem>()
            for (resp in mAdapter!!.getData() as List<OrderResp.SonListResp>) {
                if (resp.after_status == 5) {
                    continue
                }

                val item = OrderCommentItem()
                item.setOrderId(resp.order_id)
                item.setReturnId(resp.id)
                item.setpId(resp.product_id)
                item.setpTitle(resp.info_json.title)
                item.setpImgUrl(resp.info_json.imgurl)
                item.setpPrice(resp.info_json.new_price)
                item.setpCount(resp.info_json.total_num)

                list.add(item)
            }

            val bundle = Bundle()
            bundle.putInt("orderId", getOrderId())
            bundle.putSerializable("pList", list)
            onIntentForResult(OrderCommentAct::class.java, bundle, 8888)
        }
        text_comment.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("orderId", mDetails!!.id)
            onIntentForResult(OrderCommentListAct::class.java, bundle, 8888)

        }
        text_order_status_msg.setOnClickListener {
            // Tapping the status message opens logistics only for status 3 or 4. The single-entry
            // branch again reads index 0 and also passes the logistics id and company title.
            val orderStatus = mDetails!!.status_info.getOrderStatus()
            if (orderStatus == 3 || orderStatus == 4) {
                if (mDetails!!.getWuliu().size > 1) {
                    val dialog = OrderWuliuDialog(getContext(), object : OrderWuliuDialog.OnClick {
                        override fun click(wuliu: LogisticsResp) {
                            val bundle = Bundle()
                            bundle.putInt("orderId", wuliu.getOrder_id())
                            bundle.putInt("wuliuId", wuliu.getId())
                            bundle.putString("logisticsTitle", wuliu.getLogistics_title())
                            bundle.putString("logisticsCode", wuliu.getWuliu_number())
                            onIntent(OrderLogisticsAct::class.java, bundle)
                        }
                    })
                    dialog.show()
                    dialog.setWuLiuList(mDetails!!.getWuliu())
                } else {
                    val bundle = Bundle()
                    bundle.putInt("orderId", mDetails!!.getWuliu()[0].getOrder_id())
                    bundle.putInt("wuliuId", mDetails!!.getWuliu()[0].getId())
                    bundle.putString("logisticsTitle", mDetails!!.getWuliu()[0].getLogistics_title())
                    bundle.putString("logisticsCode", mDetails!!.getWuliu()[0].getWuliu_number())
                    onIntent(OrderLogisticsAct::class.java, bundle)
                }
            }
        }
    }

    override fun initData() {
        // The loading indicator shown here is hidden by the request's finish callback, whether the
        // request succeeds or fails.
        showLoading("")
        onLoadOrderDetailsAction()
    }

    /**
     * 初始化刷新控件
     */
    private fun initRefreshLayout() {
        // Load more is enabled but finishes at once, because the details come as a single page.
        // Pull to refresh reloads the whole order.
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener { onLoadOrderDetailsAction() }
        smartRefreshLayout.setOnLoadMoreListener { smartRefreshLayout.finishLoadMore() }
    }

    /**
     * 初始化订单列表
     */
    private fun initOrderRecyclerView() {
        //初始化RecyclerView
        val manager = LinearLayoutManager(getContext())
        recyclerView.setHasFixedSize(true)
        // Nested scrolling and touch focus are turned off for both lists, so scrolling and focus
        // stay with the surrounding layout.
        recyclerView.setNestedScrollingEnabled(false)
        recyclerView.setFocusableInTouchMode(false)
        //设置布局管理器
        manager.setSmoothScrollbarEnabled(true)
        recyclerView.setLayoutManager(manager)
        //创建适配器，并且设置
        mAdapter = OrderItemAdapter(recyclerView)
        mAdapter!!.isShowRefund = true
        recyclerView.setAdapter(mAdapter)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        //创建item点击事件
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val resp = mAdapter!!.getData().get(position) as OrderResp.SonListResp
            // The expand and collapse buttons flip the row's open flag and then redraw the whole
            // list.
            if (view.id == R.id.open_spec_layout || view.id == R.id.close_spec_layout) {
                resp.setOpen(!resp.isOpen())
                mAdapter!!.notifyDataSetChanged()
            } else if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                bundle.putInt("pId", resp.product_id)
                onIntent(ShopDetailsNewAct::class.java, bundle)
            } else if (view.id == R.id.textRefundStatus) {
                val mOrderStatus = mAdapter!!.mOrderStatus
                // Refund taps act only while the order status stored on the adapter is 2, 3 or 9;
                // other statuses ignore them.
                if (mOrderStatus == 2 ||
                    mOrderStatus == 3 ||
                    mOrderStatus == 9) {
                    // A row with after_status 0 opens a new refund application. is_part is 2 when
                    // the list has more than one row, for example 2 for three products and 1 for a
                    // single product.
                    if (resp.after_status == 0) {
                        val bundle = Bundle()
                        bundle.putInt("orderId", mDetails!!.id)
                        bundle.putString("productIds", resp.product_id.toString())
                        bundle.putInt("is_part", if (mAdapter!!.getItemCount() > 1) 2 else 1)
                        onIntentForResult(OrderRefundApplyAct::class.java, bundle, 8888)
                    } else {
                        // Any other after_status opens the existing after-sale record. Its
                        // buyafter_id travels under the key orderId.
                        val bundle = Bundle()
                        bundle.putInt("orderId", resp.buyafter_id)
                        onIntentForResult(OrderRefundDetailsAct::class.java, bundle, 8888)
                    }
                }
            }
        }

        //初始化RecyclerView
        val giftManager = LinearLayoutManager(getContext())
        giftRecyclerView.setHasFixedSize(true)
        giftRecyclerView.setNestedScrollingEnabled(false)
        giftRecyclerView.setFocusableInTouchMode(false)
        //设置布局管理器
        giftManager.setSmoothScrollbarEnabled(true)
        giftRecyclerView.setLayoutManager(giftManager)
        //创建适配器，并且设置
        mGiftAdapter = OrderGiftAdapter(giftRecyclerView)
        giftRecyclerView.setAdapter(mGiftAdapter)
        giftRecyclerView.setItemAnimator(DefaultItemAnimator())
        //创建item点击事件
        mGiftAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val giftResp = mGiftAdapter!!.getData()[position] as JSONObject
        }
    }

    /**
     * 获取订单id
     */
    fun getOrderId(): Int {
        val intent = getIntent()
        // Returns 0 when the intent has no extras or no orderId. onLoadOrderDetailsAction treats 0
        // as an invalid order.
        val bundle = intent.getExtras() ?: return 0
        return bundle.getInt("orderId", 0)
    }

    /**
     * 获取订单类型
     */
    fun getOrderAfterType(): Int {
        val intent = getIntent()
        // Same lookup for afterType, defaulting to 0. The value is sent as after_type in the
        // details request.
        val bundle = intent.getExtras() ?: return 0
        return bundle.getInt("afterType", 0)
    }

    /**
     * 设置订单状态
     *
     * @param details 订单详情
     */
    fun setOrderStatus(details: OrderDetailsResp) {
        val statusResp = details.status_info
        // Every action button is hidden first, so buttons from a previous status do not survive a
        // reload. Each branch below then shows only its own set.
        text_add_comment.setVisibility(View.GONE)
        text_comment.setVisibility(View.GONE)
        text_wuliu.setVisibility(View.GONE)
        text_delete.setVisibility(View.GONE)
        text_cancel.setVisibility(View.GONE)
        text_apply_refund.setVisibility(View.GONE)
        text_confirm.setVisibility(View.GONE)
        text_pay.setVisibility(View.GONE)


        text_order_status.setText(statusResp.getMsg()) //设置订单状态
        // Codes not listed keep the server message as the title and leave all action buttons
        // hidden. fun_layout keeps whatever visibility it already had.
        when (statusResp.getOrderStatus()) {
            1 -> {
                text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                //倒计时支付时间
                if (timingThread == null) {
                    timingThread = TimingThread()
                    timingThread!!.setThreadDelayMillis(1000)
                    timingThread!!.setLoadListener(this)
                }
                timingThread!!.startThread()
                pay_time_layout.setVisibility(View.GONE)
                pay_time_line.setVisibility(View.GONE)
                close_time_layout.setVisibility(View.GONE)
                fun_layout.setVisibility(View.VISIBLE)
                text_pay.setVisibility(View.VISIBLE)
                text_cancel.setVisibility(View.VISIBLE)
            }
            2 -> {
                text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                text_order_status_msg.setText("您已成功支付订单，请等待发货")
                close_time_layout.setVisibility(View.GONE)
                fun_layout.setVisibility(View.VISIBLE)
                text_apply_refund.setVisibility(View.VISIBLE)
            }
            9 -> {
                text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                text_order_status_msg.setText("您的订单，部分商品已发货")
                close_time_layout.setVisibility(View.GONE)
                fun_layout.setVisibility(View.VISIBLE)
                text_wuliu.setVisibility(View.VISIBLE)
            }
            3 -> {
                text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                close_time_layout.setVisibility(View.GONE)
                fun_layout.setVisibility(View.VISIBLE)
                text_apply_refund.setVisibility(View.VISIBLE)
                text_wuliu.setVisibility(View.VISIBLE)
                text_confirm.setVisibility(View.VISIBLE)
                text_order_status_msg.setText("")
            }
            4 -> {
                text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                text_close_time_title.setText("成交时间")
                fun_layout.setVisibility(View.VISIBLE)
                text_add_comment.setVisibility(View.VISIBLE)
                text_wuliu.setVisibility(View.VISIBLE)
                text_delete.setVisibility(View.VISIBLE)
                text_order_status_msg.setText("")
            }
            5 -> {
                text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                text_close_time_title.setText("成交时间")
                fun_layout.setVisibility(View.VISIBLE)
                text_comment.setVisibility(View.VISIBLE)
                text_wuliu.setVisibility(View.VISIBLE)
                text_delete.setVisibility(View.VISIBLE)
                text_order_status_msg.setText("")
            }
            6 -> {
                // Status 6 replaces the title text but changes no layout visibility.
                text_order_status.setText("退款成功")
                text_order_status.setTextColor(Color.parseColor("#000000"))
                text_order_status_msg.setText("订单金额将退回至您的账户")
            }
            7 -> {
                text_order_status.setText("交易关闭")
                text_order_status.setTextColor(Color.parseColor("#000000"))
                text_order_status_msg.setText("关闭原因：用户取消")
                fun_layout.setVisibility(View.VISIBLE)
                text_delete.setVisibility(View.VISIBLE)
            }
            8 -> {
                text_order_status.setText("交易关闭")
                text_order_status.setTextColor(Color.parseColor("#000000"))
                text_order_status_msg.setText("关闭原因：超时未支付，订单已关闭")
                fun_layout.setVisibility(View.VISIBLE)
                text_delete.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * 设置退款订单状态
     *
     * @param afterStatus 售后状态
     * @param statusInfo  订单状态
     */
    fun setRefundOrderStatus(afterStatus: Int, statusInfo: OrderStatusResp) {
        // The server message becomes the title, and the code only sets the colour and the second
        // line. Codes outside the handled lists leave the previous second line in place. The
        // nonzero afterStatus branch also handles codes 4 and 6.
        text_order_status.setText(statusInfo.getMsg())
        val orderStatus = statusInfo.getOrderStatus()
        if (afterStatus == 0) {
            when (orderStatus) {
                1 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("订单金额将退回至您的账户")
                }
                2 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("订单金额将退回至您的账户")
                }
                3 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("您的退款申请未通过！")
                }
                5 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("订单金额已退回至您的账户，请注意查收")
                }
            }
        } else{
            when (orderStatus) {
                1 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("订单金额将退回至您的账户")
                }
                2 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("订单金额将退回至您的账户")
                }
                3 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("您的退款申请未通过！")
                }
                4 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("订单金额将退回至您的账户")
                }
                5 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("订单金额已退回至您的账户，请注意查收")
                }
                6 -> {
                    text_order_status.setTextColor(Color.parseColor("#16CFD0"))
                    text_order_status_msg.setText("订单金额将退回至您的账户")
                }
            }
        }
    }

    /**
     * 设置订单地址
     *
     * @param userName    收货人姓名
     * @param phone       收货人手机号
     * @param address     收货人地址
     */
    private fun setOrderAddress(userName: String, phone: String, address: String) {
        // Name and phone share one line, separated by a single space.
        text_user.setText(userName + " " + phone)
        text_address.setText(address)
    }

    /**
     * 设置产品列表
     *
     * @param details 订单详情
     */
    private fun setOrderProductList(details: OrderDetailsResp) {
        val statusResp = details.status_info
        // The status is stored on the adapter before the rows are set, because the refund click
        // handler reads it from there.
        mAdapter!!.mOrderStatus = statusResp.getOrderStatus()
        mAdapter!!.setData(details.getProduct_list())
    }

    /**
     * 设置赠品信息
     *
     * @param giftInfo 赠品信息
     */
    private fun setOrderGiftInfo(giftInfo: GiftResp?) {
        // Hides the gift block when there is no gift object or its id is 0; any other id shows it.
        if (giftInfo == null || giftInfo.getId() == 0) {
            gift_layout.setVisibility(View.GONE)
            return
        }
        gift_layout.setVisibility(View.VISIBLE)
    }

    /**
     * 设置订单详情
     *
     * @param details 订单详情
     */
    private fun setOrderDetails(details: OrderDetailsResp) {
        // Stores the order for the click handlers, then fills in the prices, remark, order number
        // and dates.
        mDetails = details
        //设置物流费,设置优惠券
        text_freight_price.setText(PriceUtils.formatPrice(stringToFormat(details.send_price.toString())))
        text_coupons_price.setText(PriceUtils.formatPrice(stringToFormat(details.coupon_price.toString())))
        //设置合计实付
        text_total_price.setText(PriceUtils.formatPrice(stringToFormat(details.pay_price.toString())))
        //设置买家留言
        text_remark.setText(details.remark)
        //设置订单编号
        text_order_code.setText(details.order_number)
        //设置创建时间
        text_create_time.setText(details.create_date)
        val payTime = details.pay_time
        //设置支付时间 可空
        if (payTime.isEmpty()) {
            // An empty pay_time hides both the payment-time row and its divider line.
            pay_time_layout.setVisibility(View.GONE)
            pay_time_line.setVisibility(View.GONE)
        } else {
            pay_time_layout.setVisibility(View.VISIBLE)
            pay_time_line.setVisibility(View.VISIBLE)
            text_pay_time.setText(payTime)
        }
        val orderStatus = details.status_info.getOrderStatus()
        // The closing time is shown only for statuses 4, 5, 7 and 8, using update_date. For other
        // statuses the row keeps the visibility set by setOrderStatus.
        if (orderStatus == 4 ||
            orderStatus == 5 ||
            orderStatus == 7 ||
            orderStatus == 8) {
            val endDate = details.update_date
            //设置成交时间 可空
            if (endDate.isEmpty()) {
                close_time_layout.setVisibility(View.GONE)
            } else {
                close_time_layout.setVisibility(View.VISIBLE)
                text_close_time.setText(endDate)
            }
        }
    }

    /**
     * 设置订单拍照
     *
     * @param imgData 拍照地址
     */
    private fun setOrderTakePhoto(imgData: ArrayList<ImgResp>) {
        if (imgData.size == 0) {
            text_order_take_photo.setVisibility(View.GONE)
        } else {
            text_order_take_photo.setVisibility(View.GONE)

            // Image URLs are copied into a string list for the nine-photo layout. This activity
            // becomes its delegate, so taps reach onClickNinePhotoItem.
            val list = ArrayList<String>()
            for (resp in imgData) {
                list.add(resp.getImgurl())
            }
            snpl_photos.setData(list)
            snpl_photos.setDelegate(this)
        }
    }

    /**
     * 请求订单详情列表
     */
    private fun onLoadOrderDetailsAction() {
        if (getOrderId() == 0) {
            // With no valid order id the refresh is ended here, because no request is made and no
            // finish callback will run.
            showToast("订单信息有误")
            smartRefreshLayout.finishRefresh()
            return
        }


        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = getOrderId().toString()
        map["after_type"] = getOrderAfterType().toString()
        onRequestAction(HttpUrls.ORDER_DETAILS_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            @Throws(JSONException::class)
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response)

                // The data object is read twice: once as text for Gson and once as a JSONObject
                // for the gift list.
                val data0 = data.getString("data")

                val data2 = data.getJSONObject("data")
                val giftList = data2.getJSONArray("gift_list")
                // Gift rows go to the adapter as raw JSONObjects, one per array element. An empty
                // array hides the gift block.
                if (giftList.length() > 0) {
                    gift_layout.setVisibility(View.VISIBLE)
                    val length = giftList.length()
                    val arrayList = ArrayList<JSONObject>()
                    for (i in 0 until length)
                        arrayList.add(giftList.getJSONObject(i))
                    mGiftAdapter!!.setData(arrayList)
                } else {
                    gift_layout.setVisibility(View.GONE)
                }

                val detailsResp = Gson().fromJson<OrderDetailsResp>(data0, OrderDetailsResp::class.java)
                // A null parse shows an error toast and returns before any view is updated.
                if (detailsResp == null) {
                    showToast("订单信息有误")
                    return
                }

                //停止计算倒计时
                if (timingThread != null) {
                    // The countdown is stopped before the status is set. setOrderStatus starts it
                    // again only when the order is still unpaid.
                    timingThread!!.stopThread()
                }

                //设置退款退货订单状态
                val after_status = detailsResp.after_status
                // A positive after_status switches to the refund status display. Only the normal
                // branch reads balance and zfend_time, and it reads them from the root response
                // object, not from data.
                if (after_status > 0) {
                    val statusResp = detailsResp.status_info
                    setRefundOrderStatus(after_status, statusResp)
                } else {
                    //设置订单状态
                    mBalance = data.getDouble("balance")
                    mPayEndTime = data.getLong("zfend_time")
                    setOrderStatus(detailsResp)
                }

                //设置收货人地址
                val order_user = detailsResp.order_user
                val order_mobile = detailsResp.order_mobile
                val address = detailsResp.address
                setOrderAddress(order_user, order_mobile, address)
                //设置产品列表
                setOrderProductList(detailsResp)
                //设置订单详情
                setOrderDetails(detailsResp)
                //设置订单拍照
                val imgData = detailsResp.getImgarr()
                setOrderTakePhoto(imgData)
            }

            // Ends the loading, refresh and load-more states once the request has finished.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout!!.finishRefresh()
                smartRefreshLayout!!.finishLoadMoreWithNoMoreData()
            }

            override fun onRequestError(response: String) {

            }
        })
    }

    /**
     * 请求取消订单
     *
     * @param orderId 订单id
     */
    private fun onCancelOrderAction(orderId: Int, url: String) {
        // Posts uid, token and the order id to the given URL; both cancel and confirm receipt use
        // this method.
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = orderId.toString()
        onRequestAction(url, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The indicator is shown again for the reload, because the reload's own finish
                // callback hides it.
                showLoading("")
                onLoadOrderDetailsAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * 请求删除订单
     *
     * @param orderId 订单id
     */
    private fun onDelOrderAction(orderId: Int, url: String) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = orderId.toString()
        onRequestAction(url, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // After the toast, a Handler on the current thread's looper closes the screen 500
                // ms later.
                val handler = Handler()
                handler.postDelayed({ finish() }, 500)
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * 请求物流信息
     */
    private fun onLoadLogisticsAction() {
        // Requests the logistics trace for the intent's order and writes the first trace's
        // AcceptStation into the status message.
        if (getOrderId() == 0) {
            showToast("订单有误")
            return
        }
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = getOrderId().toString()
        onRequestAction(HttpUrls.ORDER_LOGISTICS_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            @Throws(JSONException::class)
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response)
                val get = data.getJSONObject("data")
                val wuliu = get.getJSONObject("wuliu_info")

                val gson = Gson()
                // Traces is parsed through a TypeToken into a list. A null result becomes an empty
                // list, so the message falls back to the no-logistics text.
                var logisticsList: List<LogisticsResp>? =
                    gson.fromJson(
                        wuliu.getString("Traces"),
                        object : TypeToken<List<LogisticsResp>>() {

                        }.getType()
                    )
                if (logisticsList == null) {
                    logisticsList = ArrayList<LogisticsResp>()
                }

                if (logisticsList.size == 0) {
                    text_order_status_msg.setText("暂无物流信息")
                } else {
                    text_order_status_msg.setText("物流信息：" + logisticsList[0].AcceptStation)
                }
            }

            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout!!.finishRefresh()
                smartRefreshLayout!!.finishLoadMoreWithNoMoreData()
            }

            override fun onRequestError(response: String) {

            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return with request code 8888 reloads the order, whatever the resultCode. The
        // payment, refund and comment screens therefore need not report success.
        when (requestCode) {
            8888 -> {
                showLoading("")
                onLoadOrderDetailsAction()
            }
        }
    }

    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, models: ArrayList<String>) {

    }

    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {

    }

    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout, view: View, position: Int, model: String, models: ArrayList<String>) {
        // Images saved from the preview go to the directory at BASE_ALBUM_IMG_PATH.
        val imgFile = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        val builder = BGAPhotoPreviewActivity.IntentBuilder(mContext!!)
                .saveImgDir(imgFile)


        // One photo opens a single preview, and several open the gallery at the tapped position.
        // With no photos the builder is started without any.
        if (snpl_photos.getItemCount() == 1) {
            // 预览单张图片
            builder.previewPhoto(snpl_photos.getData().get(0) as String)
        } else if (snpl_photos.getItemCount() > 1) {
            // 预览多张图片
            builder.previewPhotos(snpl_photos.getData()) // 当前预览的图片路径集合
                    .currentPosition(position) // 当前预览图片的索引
        }
        mContext!!.startActivity(builder.build())
    }

    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout, fromPosition: Int, toPosition: Int, models: ArrayList<String>) {

    }

    override fun onLoading() {
        // Each tick checks for zero first: at 0 the thread stops without drawing. A countdown from
        // 3 therefore shows 3, 2 and 1, and then stops.
        if (mPayEndTime == 0L) {
            timingThread!!.stopThread()
            return
        }
        val timeFormat = getTimeFormat(mPayEndTime)
        val spannableString = SpannableString("请在" + timeFormat + "内完成支付，超时订单将自动取消")
        val span = ForegroundColorSpan(Color.parseColor("#16CFD0"))
        // Colours only the time part. The prefix 请在 is two characters, so for 01小时02分05秒, which is
        // 10 characters, the span covers indices 2 to 12.
        spannableString.setSpan(span, 2, timeFormat.length + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text_order_status_msg.setText(spannableString)
        mPayEndTime--
    }

    /**
     * 根据秒算出是时分秒数
     *
     * @param time 时间
     */
    fun getTimeFormat(time: Long): String {
        // Splits seconds into hours, minutes and seconds and pads each value below 10 with a zero.
        // 3725 gives 01小时02分05秒, and 360000 gives 100小时00分00秒, since hours have no upper limit.
        val hour = time / 3600
        val minute = time % 3600 / 60
        val second = time % 3600 % 60
        val sb = StringBuilder()
        sb.append(if (hour < 10) "0$hour" else hour)
                .append("小时")
                .append(if (minute < 10) "0$minute" else minute)
                .append('分')
                .append(if (second < 10) "0$second" else second)
                .append('秒')
        return sb.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled and the timer is stopped and cleared, so no callback
        // updates the views after destruction.
        onCancelRequest()
        if (timingThread != null) {
            timingThread!!.stopThread()
            timingThread = null
        }
    }
}
