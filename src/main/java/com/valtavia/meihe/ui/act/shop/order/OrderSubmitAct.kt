/*
 * Runs the order confirmation screen: it loads an order preview from the server, lets the user
 * change the address, coupon, remark, optional exchange add-ons and gift specs, then submits the
 * order and opens the payment screen. initData starts the load, and its JSON data object is kept
 * in mDetails and also fills the product adapter, the gift adapter, the coupon list and the
 * freight. The gift dialog and the submit step both read the gift_list entries of mDetails, which
 * get extra isSelect and gift_spec keys during the load, so submit returns early until that load
 * has succeeded. Address and remark come back from child screens through onActivityResult and are
 * told apart by result code. Prices are plain doubles: the goods total plus freight, minus a
 * coupon value once one is picked.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderSubmitAdapter
import com.valtavia.meihe.adapter.shop.order.OrderSubmitGiftAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.AddressResp
import com.valtavia.meihe.http.resp.CouponResp
import com.valtavia.meihe.http.resp.GiftResp
import com.valtavia.meihe.http.resp.OrderPrepayResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.ui.act.user.AddressListAct
import com.valtavia.meihe.utils.PriceUtils
import com.valtavia.meihe.utils.dialog.OrderSubmitCouponDialog
import com.valtavia.meihe.utils.dialog.ShopDetailsBuyGiftDialog
import java.util.ArrayList
import java.util.HashMap
import kotlinx.android.synthetic.main.act_order_submit.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * 订单提交
 */
class OrderSubmitAct : ProAct() {

    /**
     * Shipping address for the order: set from default_address on load, replaced by the address
     * screen's result, and required before submitting.
     */
    var mCurtAddress: AddressResp? = null
    var mAdapter: OrderSubmitAdapter? = null
    var mGiftAdapter: OrderSubmitGiftAdapter? = null
    /**
     * Coupons offered by the server; set to an empty list when the response has none, so the
     * coupon click can test its size.
     */
    var mCouponList: ArrayList<CouponResp>? = null
    var mCouponDialog: OrderSubmitCouponDialog? = null
    /**
     * Coupon picked in the dialog; while null, submit sends coupon_id "0".
     */
    var mSelectCoupon: CouponResp? = null
    var mSendPrice: Double = 0.0 // 运费
    /**
     * Goods total without freight, written only by setProductTotalPrice and including selected
     * exchange add-ons.
     */
    var mTotalPrice: Double = 0.0 // 总价
    var mRemark = ""
    var mBuyGiftDialog: ShopDetailsBuyGiftDialog? = null
    /**
     * Raw data object from the order info response, later changed in place with gift selection
     * flags; null until the load succeeds.
     */
    var mDetails: JSONObject? = null

    override fun getLayoutId(): Int {
        return R.layout.act_order_submit
    }

    override fun init() {
        setTitle("确认订单")
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        // The adapter gets a reference back to this screen through mAct.
        mAdapter = OrderSubmitAdapter(recyclerView).apply {
            mAct = this@OrderSubmitAct
        }
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Flipping isSelect decides whether the exchange add-on is priced in setProductTotalPrice
        // and sent by getSubmitProduct; only the tapped row is redrawn.
        mAdapter!!.setOnItemChildClickListener { adapter, view, index ->
            val p = mAdapter!!.data[index] as ProductResp
            if (view.id == R.id.img_exchange) {
                val exchange = p.exchange
                exchange?.let {
                    it.isSelect = !it.isSelect
                }
                mAdapter!!.notifyItemChanged(index)
            }
        }

        giftRecyclerView.setHasFixedSize(true)
        giftRecyclerView.isNestedScrollingEnabled = false
        giftRecyclerView.isFocusableInTouchMode = false
        giftRecyclerView.layoutManager = LinearLayoutManager(getContext())
        mGiftAdapter = OrderSubmitGiftAdapter(giftRecyclerView)
        giftRecyclerView.adapter = mGiftAdapter
        giftRecyclerView.itemAnimator = DefaultItemAnimator()
        // Tapping a gift row's spec control opens the gift dialog at that row's position, which
        // matches its position in mDetails' gift_list.
        mGiftAdapter!!.setOnItemChildClickListener { adapter, view, index ->
            val p = mGiftAdapter!!.data[index] as JSONObject
            if (view.id == R.id.check_gift_spec) {
                showBuyGiftDialog(index)
            }
        }
    }

    override fun initListener() {
        // Sends the current address id, or 0 when none is set, to the address list screen.
        address_layout.setOnClickListener {
            val b = Bundle()
            if (mCurtAddress == null) {
                b.putInt("id", 0)
            } else {
                b.putInt("id", mCurtAddress!!.id)
            }
            // Request code 9999 is shared with the remark screen; onActivityResult uses the result
            // code to tell the two apart.
            onIntentForResult(AddressListAct::class.java, b, 9999)
        }
        text_coupon.setOnClickListener {
            if (mCouponList == null || mCouponList!!.size == 0) {
                showToast("无可用优惠券")
                return@setOnClickListener
            }
            // The dialog is built once. The coupon list is handed over only on that first show,
            // and later shows only restore the previous selection.
            if (mCouponDialog == null) {
                mCouponDialog = OrderSubmitCouponDialog(getContext(), object : OrderSubmitCouponDialog.OnClick {
                    override fun click(coupon: CouponResp) {
                        mSelectCoupon = coupon
                        text_coupon.text = "-￥" + stringToFormat(coupon.`val`.toString())
                        // The payable amount becomes the goods total plus freight minus the coupon
                        // value. Example: 129.7 + 10 − 20 = 119.7.
                        setPayPrice(mTotalPrice + mSendPrice - coupon.`val`)
                        mCouponDialog!!.dismiss()
                    }
                })
                mCouponDialog!!.show()
                mCouponDialog!!.setCouponList(mCouponList!!)
            } else {
                mCouponDialog!!.show()
                if (mSelectCoupon != null) {
                    mCouponDialog!!.setSelectCouponId(mSelectCoupon!!.id)
                }
            }
        }
        text_remark.setOnClickListener {
            val b = Bundle()
            b.putString("remark", mRemark)
            onIntentForResult(OrderSubmitRemarkAct::class.java, b, 9999)
        }
        btn_pay.setOnClickListener {
            onSubmitOrderAction()
        }
    }

    override fun initData() {
        onLoadOrderInfoAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 8888 carries an address and 6666 carries a remark; any other result leaves
        // the screen unchanged.
        if (requestCode == 9999 && resultCode == 8888) {
            if (null != data) {
                val b = data.extras
                mCurtAddress = b!!.getSerializable("address") as AddressResp
                text_address_username!!.visibility = View.VISIBLE
                text_address_username!!.text = mCurtAddress!!.username
                // An address picked here is shown as zone_title plus address, while one from the
                // load is shown with xx_address.
                text_address!!.text = mCurtAddress!!.zone_title + " " + mCurtAddress!!.address
            }
        } else if (requestCode == 9999 && resultCode == 6666) {
            if (null != data) {
                val b = data.extras
                mRemark = b!!.getString("remark") + ""
                text_remark.text = mRemark
            }
        }
    }

    // 设置产品总价格
    fun setProductTotalPrice(totalPrice: Double) {
        // Sums each product's total_price and, for every selected exchange, the positive son_list
        // nums times new_price. Example: a product at 99.7 with a selected exchange whose sons
        // have nums 2 and 0 at new_price 15 gives 99.7 + 30 = 129.7, and with freight 10 the total
        // shown is 139.7. The result ignores any chosen coupon.
        var tmpPrice = 0.0
        val resp = mAdapter!!.data
        for (p in resp) {
            tmpPrice += p.total_price
            val exchange = p.exchange
            if (exchange != null && exchange.isSelect) {
                var total = 0
                val son = exchange.son_list
                for (child in son) {
                    if (child.num > 0) {
                        total += child.num
                    }
                }
                tmpPrice += total * exchange.new_price
            }
        }
        mTotalPrice = tmpPrice
        // The total label includes freight, so it shows the same figure as the pay label until a
        // coupon is applied.
        text_total_price!!.setText(PriceUtils.formatPrice(stringToFormat((mSendPrice + tmpPrice).toString()) + ""))
        setPayPrice(tmpPrice + mSendPrice)
    }

    /**
     * Only formats and shows the value; callers work out the amount, including any coupon
     * deduction.
     */
    fun setPayPrice(payPrice: Double) {
        text_pay_price.text = PriceUtils.formatPrice(stringToFormat(payPrice.toString()) + "")
    }

    //获取订单入口类型
    private fun getOrderEnterType(): Int {
        // With no extras the screen treats the order as a direct purchase (type 1).
        val b = intent.extras ?: return 1
        return b.getInt("orderType", 1)

    }

    //获取订单购物车ids
    private fun getOrderCarIds(): String {
        val b = intent.extras ?: return ""
        return b.getString("orderCarIds", "")
    }

    //获取产品id
    private fun getOrderPId(): Int {
        val b = intent.extras ?: return -1
        return b.getInt("pId", -1)
    }

    //获取产品规格
    private fun getOrderSpec(): String {
        val b = intent.extras ?: return ""
        return b.getString("orderSpec", "")
    }

    //获取产品规格(兑换)
    private fun getOrderExchangeSpec(): String {
        val b = intent.extras ?: return ""
        return b.getString("orderExchangeSpec", "")
    }

    /**
     * Builds the preview request for the entry type: a direct purchase sends product_id and
     * spec_android, a cart order sends car_id, and any other type sends the exchange products
     * string. The success handler then fills every section of the screen from the data object.
     */
    private fun onLoadOrderInfoAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        val orderEnterType = getOrderEnterType()
        map["enter_type"] = orderEnterType.toString()
        when (orderEnterType) {
            // 直接购买
            1 -> {
                map["product_id"] = getOrderPId().toString()
                map["spec_android"] = getOrderSpec()
            }
            // 购物车购买
            2 -> {
                map["car_id"] = getOrderCarIds()
            }
            // 兑换中心购买
            else -> map["products"] = getOrderExchangeSpec()
        }
        onRequestAction(HttpUrls.ORDER_INFO_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestSuccess(msg: String, response: String) {
                val mainDetails = JSONObject(response).getJSONObject("data")
                mDetails = mainDetails
                // 地址
                mCurtAddress = Gson().fromJson(mainDetails.getString("default_address"), AddressResp::class.java)
                if (mCurtAddress == null) {
                    text_address_username!!.visibility = View.GONE
                    text_address!!.text = "请选择收货地址"
                } else {
                    text_address_username!!.visibility = View.VISIBLE
                    text_address_username!!.text = mCurtAddress!!.username
                    text_address!!.text = mCurtAddress!!.xx_address
                }
                // 产品
                var list = Gson().fromJson<MutableList<ProductResp>>(mainDetails.getString("product"), object : TypeToken<List<ProductResp>>() {}.type)
                if (list == null) {
                    list = ArrayList()
                }
                // An empty product list only shows a toast; the rest of the screen is still
                // filled.
                if (list == null || list.size == 0) {
                    showToast("商品信息有误")
                }
                // An exchange add-on starts selected when any of its son items already has a
                // positive num.
                for (child in list) {
                    val exchange = child.exchange
                    if (exchange != null) {
                        for (cChild in exchange.son_list) {
                            if (cChild.num > 0) {
                                //是否默认选中 默认选中
                                exchange.isSelect = true
                                break
                            }
                        }
                    }
                }
                mAdapter!!.setData(list)
                // 检查是否有赠品
                var giftInfo: GiftResp? = null
                // The gift banner is optional: it is shown only when a gift object with a title is
                // present.
                if (mainDetails.has("gift")) {
                    giftInfo = Gson().fromJson(mainDetails.getString("gift"), GiftResp::class.java)
                }
                if (giftInfo != null && giftInfo!!.title != null) {
                    gift_layout.visibility = View.VISIBLE
                    ImageUtil.getInstance().loadImage(getContext(), img_gift, giftInfo!!.imgurl)
                    text_gift_title.text = giftInfo!!.title
                    text_gift_man.text = "订单金额满" + stringToFormat(giftInfo!!.man_price.toString() + "") + "元赠送"
                    text_gift_num.text = "x 1"
                } else {
                    gift_layout.visibility = View.GONE
                }
                // 优惠券
                mCouponList = Gson().fromJson<Any>(mainDetails.getString("coupon"), object : TypeToken<List<CouponResp>>() {}.type) as ArrayList<CouponResp>?
                if (mCouponList == null) {
                    mCouponList = ArrayList()
                }
                if (mCouponList!!.size == 0) {
                    text_coupon.text = "无可用优惠券"
                } else {
                    text_coupon.text = "可用" + mCouponList!!.size + "张优惠券"
                }
                // 包邮、快递费
                mSendPrice = mainDetails.getDouble("send_price")
                text_send_price!!.text = PriceUtils.formatPrice(stringToFormat(mSendPrice.toString()) + "")
                // 赠品数据
                val giftArr = mainDetails.getJSONArray("gift_list")
                if (giftArr.length() > 0) {
                    gift_spec_layout.visibility = View.VISIBLE
                    // When gifts exist, the spec dialog for the first gift opens right away.
                    showBuyGiftDialog(0)
                    val g = ArrayList<JSONObject>()
                    for (i in 0 until giftArr.length()) {
                        val e = giftArr.getJSONObject(i)
                        // getJSONObject returns the object stored in the array, so these keys are
                        // added to the entries inside mDetails that the dialog and submit later
                        // read; every gift starts unselected.
                        e.put("isSelect", false)
                        e.put("gift_spec", "")
                        g.add(e)
                    }
                    mGiftAdapter!!.setData(g)
                } else {
                    gift_spec_layout.visibility = View.GONE
                }
            }

        })
    }

    /**
     * Creates the gift spec dialog once and reuses it, loading it each time with mDetails and the
     * gift index; mDetails must already be set.
     */
    private fun showBuyGiftDialog(index: Int) {
        if (mBuyGiftDialog == null) {
            mBuyGiftDialog = ShopDetailsBuyGiftDialog(
                    getContext(),
                    object : ShopDetailsBuyGiftDialog.OnClick {
                        override fun click(view: View, details: JSONObject, index: Int) {
                            if (view.id == R.id.btn_buy) {
                                val giftArr = details.getJSONArray("gift_list")
                                if (giftArr.length() > 0) {
                                    // Uses the index passed back by the dialog, not the index this
                                    // method was called with.
                                    val gift = giftArr.getJSONObject(index)
                                    gift.put("isSelect", true)
                                    val specArr = gift.getJSONArray("spec")
                                    var specName = ""
                                    for (i in 0 until specArr.length()) {
                                        val e = specArr.optJSONObject(i)
                                        // Each spec with a positive num adds a line to the label.
                                        // Example: specs with nums 1, 0 and 2 give two lines,
                                        // "规格：" plus the first title, then a newline and "规格："
                                        // plus the third title.
                                        if (e.getInt("num") > 0) {
                                            val total = e.getInt("num")
                                            if (specName.isEmpty()) {
                                                specName = "规格：" + e.getString("gg_title")
                                            } else {
                                                specName += "\n规格：" + e.getString("gg_title")
                                            }
                                        }
                                    }
                                    gift.put("gift_spec", specName)
                                    val g = ArrayList<JSONObject>()
                                    for (i in 0 until giftArr.length()) {
                                        g.add(giftArr.getJSONObject(i))
                                    }
                                    // The gift adapter is refreshed with a fresh list built from
                                    // the same array, so the changed row shows its new spec text.
                                    mGiftAdapter!!.updateData(g, giftRecyclerView)
                                }
                            }
                            // The dialog closes on any click it reports, not only the buy button.
                            mBuyGiftDialog!!.dismiss()
                        }

                    })
        }
        mBuyGiftDialog!!.show()
        mBuyGiftDialog!!.setProductInfo(mDetails!!, index)
        mBuyGiftDialog!!.setShowType()
    }

    /**
     * Checks the address and that every gift has a chosen spec, then sends gifts, address,
     * products, coupon, cart ids and remark as strings. On success it opens the payment screen
     * with the prepay order.
     */
    private fun onSubmitOrderAction() {
        if (null == mCurtAddress) {
            showToast("请选择地址")
            return
        }
        val map = HashMap<String, String>()
        // Before the preview has loaded there is no mDetails, and the method returns with no
        // message.
        val details = mDetails ?: return
        val giftArr = details.getJSONArray("gift_list")
        if (giftArr.length() > 0) {
            val gArr = ArrayList<JSONObject>()
            for (i in 0 until giftArr.length()) {
                val gift = giftArr.getJSONObject(i)
                val giftInfo = gift.getJSONObject("info")
                // Stops at the first gift without a chosen spec and names that gift in the toast.
                if (!gift.getBoolean("isSelect")) {
                    showToast("请选择" + giftInfo.getString("title") + "赠品规格")
                    return
                }
                val gg = JSONObject()
                gg.put("product_id", gift.getInt("product_id"))
                gg.put("id", giftInfo.getInt("id"))
                val ggArr = ArrayList<JSONObject>()
                val specArr = gift.getJSONArray("spec")
                // Only specs with a positive num go into the gift's spec_list.
                for (j in 0 until specArr.length()) {
                    val spec = specArr.getJSONObject(j)
                    if (spec.getInt("num") > 0) {
                        val g = JSONObject()
                        g.put("spec_id", spec.getInt("id"))
                        g.put("num", spec.getInt("num"))
                        ggArr.add(g)
                    }
                }
                gg.put("spec_list", ggArr)
                gArr.add(gg)
            }
            val g = gArr.toString()
            map["gift_list_android"] = g
        }
        showLoading("")
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["enter_type"] = getOrderEnterType().toString()
        map["address_json_android"] = getSubmitAddress()
        map["product_info_android"] = getSubmitProduct()
        if (mSelectCoupon == null) {
            map["coupon_id"] = "0"
        } else {
            map["coupon_id"] = mSelectCoupon!!.id.toString()
        }
        // car_id is sent only for cart orders (type 2).
        if (getOrderEnterType() == 2) {
            map["car_id"] = getOrderCarIds()
        }
        map["remark"] = mRemark
        onRequestAction(HttpUrls.ORDER_ADD_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                val temp = JSONObject(response)
                val data = temp.getString("data")
                val prepayOrder = Gson().fromJson(data, OrderPrepayResp::class.java)
                // zfend_time and balance come from the top level of the response, not from its
                // data object.
                prepayOrder.zfend_time = temp.getLong("zfend_time")
                prepayOrder.balance = temp.getDouble("balance")
                val b = Bundle()
                b.putSerializable("prepayOrder", prepayOrder)
                b.putInt("dataType", 1)
                onIntent(OrderPayAct::class.java, b)
                // The screen closes one second after the payment screen is started.
                Handler().postDelayed({ finish() }, 1000)
            }// 订单支付

        })
    }

    /**
     * Copies the chosen address fields into a JSON object string; it returns an empty string when
     * no address is set, though submit has already required one.
     */
    private fun getSubmitAddress(): String {
        if (mCurtAddress == null) {
            return ""
        }
        val item: AddressResp = mCurtAddress!!
        val data = JSONObject()
        data.put("id", item.id)
        data.put("uid", item.uid)
        data.put("province_id", item.province_id)
        data.put("city_id", item.city_id)
        data.put("county_id", item.county_id)
        data.put("pro_zone", item.pro_zone)
        data.put("address", item.address)
        data.put("is_default", item.is_default)
        data.put("username", item.username)
        data.put("mobile", item.mobile)
        data.put("create_time", item.create_time)
        data.put("update_time", item.update_time)
        data.put("status", item.status)
        data.put("xx_address", item.xx_address)
        return data.toString()
    }

    /**
     * Turns each product into product_id plus spec_android, where spec_android is a JSON array
     * encoded as a string. A selected exchange adds its own entry right after its product.
     * Example: one product with two specs and a selected exchange with three sons gives a
     * two-entry array.
     */
    private fun getSubmitProduct(): String {
        val list = mAdapter!!.data
        val json = JSONArray()
        for (child in list) {
            val data: JSONObject = JSONObject()
            data.put("product_id", child.id)
            val cArr = JSONArray()
            for (cChild in child.spec_list) {
                val cData: JSONObject = JSONObject()
                cData.put("spec_id", cChild.spec_id)
                cData.put("num", cChild.num)
                cArr.put(cData)
            }
            data.put("spec_android", cArr.toString())
            json.put(data)
            // 组合数据
            val exchange = child.exchange
            if (exchange != null && exchange!!.isSelect) {
                val data2 = JSONObject()
                data2.put("product_id", exchange.id)
                val cArr2 = JSONArray()
                val son = exchange.son_list
                // Every son item is sent, including those with num 0, unlike the price sum, which
                // counts only positive nums.
                for (cChild in son) {
                    val cData: JSONObject = JSONObject()
                    cData.put("spec_id", cChild.id)
                    cData.put("num", cChild.num)
                    cArr2.put(cData)
                }
                data2.put("spec_android", cArr2.toString())
                json.put(data2)
            }
        }
        return json.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled so their callbacks do not run after the screen is gone.
        onCancelRequest()
    }
}
