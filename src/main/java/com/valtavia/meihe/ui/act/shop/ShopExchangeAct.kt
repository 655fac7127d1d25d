/*
 * Shows a checkout screen for one product plus an optional add-on exchange product, and sends the
 * chosen items either to the cart or to order submission. On start it fires two requests in
 * parallel. One fills the main product card and its spec list, the other fills the exchange card,
 * and they may finish in either order. Quantity taps on the exchange list, the exchange checkbox
 * and both loads all feed the shared price fields. Those fields are then reduced to one grand
 * total. The cart and buy buttons read the same `isSelect` flag to decide whether the exchange
 * product is included, either as a chained second cart request or as a second entry in the
 * submitted JSON.
 */
package com.valtavia.meihe.ui.act.shop

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.ProductExchangeResp
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.http.resp.SpecInfoResp
import com.valtavia.meihe.ui.act.shop.order.OrderSubmitAct
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONArray
import org.json.JSONObject

class ShopExchangeAct : ProAct() {
    /**
     * Set only by `setProductInfo` once the order-info request succeeds. Until then the cart and
     * buy buttons do nothing for the main product.
     */
    var mProductInfo: ProductResp? = null
    var mSpecAdapter: SpecAdapter? = null

    /**
     * Whether the exchange product is included. It is toggled by the checkbox and read by the
     * total price, both buttons and the cart chain in `onAddCarAction`.
     */
    var isSelect = false
    var mExchangeSpecAdapter: ExchangeSpecAdapter? = null
    /**
     * Taken directly from the server's `total_price` rather than summed from the spec list, unlike
     * `mExchangeTotalPrice`.
     */
    var mProductTotalPrice = 0.0
    /**
     * Recomputed by `setExchangeTotalPrice` as total exchange quantity times the exchange unit
     * price.
     */
    var mExchangeTotalPrice = 0.0

    var mExchangeInfo: ProductExchangeResp? = null

    override fun getLayoutId(): Int {
        return R.layout.act_shop_buy_add
    }

    override fun init() {
        setTitle("超值换购")
        initRefreshLayout()
        initProductSpecRecyclerView()
        initExchangeSpecRecyclerView()
    }

    override fun initListener() {
        // Flipping the flag only re-renders the icon and the grand total. Nothing is sent until a
        // button is pressed.
        findViewById<ImageView>(R.id.img_check).setOnClickListener {
            isSelect = !isSelect
            onCheckSelectStatus()

        }

        findViewById<MediumTextView>(R.id.text_add_card).setOnClickListener(View.OnClickListener {
            // If the exchange product is included, at least one exchange spec must have a positive
            // count. Otherwise the toast is shown and nothing is added to the cart, not even the
            // main product.
            if (isSelect) {
                val sonList = ArrayList<SpecInfoResp>()
                for (son in mExchangeInfo!!.son_list) {
                    val spec = SpecInfoResp()
                    spec.spec_id = son.id
                    spec.num = son.num
                    sonList.add(spec)
                }
                val spec = getProductAttribute(sonList)
                if (spec.length == 0) {
                    showToast("您选择的换购商品没有选择规格哦")
                    return@OnClickListener
                }
            }

            val product = mProductInfo ?: return@OnClickListener
            // Type 1 marks the main product. On success `onAddCarAction` chains a second request
            // for the exchange product if it is still selected.
            onAddCarAction(1, product.id, getProductAttribute(product.spec_list))
        })

        findViewById<MediumTextView>(R.id.text_buy).setOnClickListener(View.OnClickListener {
            if (mProductInfo == null) {
                return@OnClickListener
            }
            // With the exchange selected, order type 3 carries both products as one JSON string.
            // Without it, order type 1 carries the product id and its spec JSON separately.
            if (isSelect) {
                val sonList = ArrayList<SpecInfoResp>()
                for (son in mExchangeInfo!!.son_list) {
                    val spec = SpecInfoResp()
                    spec.spec_id = son.id
                    spec.num = son.num
                    sonList.add(spec)
                }
                val spec = getProductAttribute(sonList)
                if (spec.length == 0) {
                    showToast("您选择的换购商品没有选择规格哦")
                    return@OnClickListener
                }

                HHLog.e("换购商品信息：" + getSubmitPInfo())

                val bundle = Bundle()
                bundle.putInt("orderType", 3)
                bundle.putString("orderExchangeSpec", getSubmitPInfo())
                onIntent(OrderSubmitAct::class.java, bundle)
                return@OnClickListener
            }
            val bundle = Bundle()
            bundle.putInt("orderType", 1)
            bundle.putInt("pId", getPId())
            bundle.putString("orderSpec", getProductAttribute(mProductInfo!!.spec_list))
            onIntent(OrderSubmitAct::class.java, bundle)
        })
    }

    override fun initData() {
        // Each request below also shows loading and hides it in its finish callback, so the
        // spinner depends on the base class handling overlapping show and hide calls.
        showLoading("")
        onLoadOrderInfoAction()
        onLoadAddProductAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        // Pull-to-refresh reloads no data. It only ends the refresh animation after 500 ms.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            Handler().postDelayed(
                {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                },
                500
            )
        }
    }

    fun initProductSpecRecyclerView() {
        findViewById<RecyclerView>(R.id.rvSpec).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvSpec).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rvSpec).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.rvSpec).layoutManager = LinearLayoutManager(context)
        mSpecAdapter = SpecAdapter(findViewById<RecyclerView>(R.id.rvSpec))
        findViewById<RecyclerView>(R.id.rvSpec).adapter = mSpecAdapter
        findViewById<RecyclerView>(R.id.rvSpec).itemAnimator = DefaultItemAnimator()
    }

    fun initExchangeSpecRecyclerView() {
        // Hidden until `setExchangeProductInfo` receives exchange data, so the section stays
        // hidden if that request fails or returns nothing.
        findViewById<LinearLayout>(R.id.exchange_layout).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvExchange).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvExchange).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rvExchange).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.rvExchange).layoutManager = LinearLayoutManager(context)
        mExchangeSpecAdapter = ExchangeSpecAdapter(findViewById<RecyclerView>(R.id.rvExchange))
        findViewById<RecyclerView>(R.id.rvExchange).adapter = mExchangeSpecAdapter
        findViewById<RecyclerView>(R.id.rvExchange).itemAnimator = DefaultItemAnimator()

        // Minus stops at 0 and plus stops at the item's stock, with a toast at either limit. For
        // example, with stock 3 and num 3, plus leaves num at 3. With num 1, minus makes it 0. The
        // new count is written back into the model, then the row and the totals are refreshed.
        mExchangeSpecAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val product = mExchangeSpecAdapter!!.data[position]
            var num = product.num
            when (childView.id) {
                R.id.img_jian -> {
                    if (num <= 0) {
                        num = 0
                        showToast("该商品数量不可再减少了哦")
                    } else {
                        num -= 1
                    }
                }

                R.id.img_jia -> {
                    if (num >= product.stock) {
                        num = product.stock
                        showToast("该商品数量不可再加了哦")
                    } else {
                        num += 1
                    }
                }
            }
            product.num = num
            mExchangeSpecAdapter!!.notifyItemChanged(position)
            setExchangeTotalPrice()
        }
    }

    /**
     * Read-only rows for the main product's specs, showing each title and its count as "x" plus
     * num.
     */
    class SpecAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<SpecInfoResp>(recyclerView, R.layout.act_order_submit_child_item) {
        protected override fun fillData(helper: BGAViewHolderHelper, position: Int, model: SpecInfoResp) {
            helper.setText(R.id.text_spec_title, model.spec_title)
            helper.setText(R.id.text_spec_num, "x" + model.num)
        }
    }

    /**
     * Editable rows for the exchange product's specs. Only the minus and plus icons are registered
     * as child clicks, and the activity's listener handles them.
     */
    class ExchangeSpecAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<ProductExchangeResp.SonResp>(recyclerView, R.layout.act_shop_exchange_child_item) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.img_jian)
            helper.setItemChildClickListener(R.id.img_jia)
        }

        protected override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ProductExchangeResp.SonResp) {
            helper.setText(R.id.text_spec_title, model.gg_title)
            helper.setText(R.id.text_spec_num, "${model.num}")
        }
    }


    /**
     * Fills the main product card and spec list. It then recomputes the grand total, because the
     * exchange data may already have arrived.
     */
    fun setProductInfo(pInfo: ProductResp) {
        mProductInfo = pInfo
        ImageUtil.getInstance()
            .loadImage(getContext(), findViewById<ImageView>(R.id.img_product), pInfo.imgurl)
        findViewById<MediumTextView>(R.id.text_title).text = pInfo.title
        findViewById<BoldTextView>(R.id.text_price)
            .text = pInfo.stringToFormat(pInfo.new_price.toString())
        mSpecAdapter!!.setData(pInfo.spec_list)

        // The gift line is shown only for a positive `give_num`, but its text is set in both
        // cases.
        if (pInfo.give_num <= 0) {
            findViewById<RegularTextView>(R.id.text_gift_num).visibility = View.GONE
        } else {
            findViewById<RegularTextView>(R.id.text_gift_num).visibility = View.VISIBLE
        }
        findViewById<RegularTextView>(R.id.text_gift_num).text = "赠送数量：${pInfo.give_num}"

        // The count line uses the number of spec rows and the server's `total_num`, so rows with
        // count 0 are still counted as kinds here.
        findViewById<RegularTextView>(R.id.text_num).text = "共${pInfo.spec_list.size}种，${pInfo.total_num}件"
        mProductTotalPrice = pInfo.total_price
        findViewById<BoldTextView>(R.id.text_product_price)
            .text = "￥" + pInfo.stringToFormat("" + mProductTotalPrice)
        onCheckSelectStatus()
    }

    /**
     * `mExchangeInfo` must be assigned before `setExchangeTotalPrice` runs, because that method
     * dereferences it with `!!`.
     */
    fun setExchangeProductInfo(pInfo: ProductExchangeResp) {
        findViewById<LinearLayout>(R.id.exchange_layout).visibility = View.VISIBLE
        mExchangeInfo = pInfo
        ImageUtil.getInstance()
            .loadImage(getContext(), findViewById<ImageView>(R.id.img_exchange_product), pInfo.icon)
        findViewById<MediumTextView>(R.id.text_exchange_title).text = pInfo.title
        findViewById<BoldTextView>(R.id.text_exchange_price)
            .text = pInfo.stringToFormat("" + pInfo.new_price)
        mExchangeSpecAdapter!!.setData(pInfo.son_list)
        setExchangeTotalPrice()
    }

    /**
     * The grand total adds the exchange total only when the exchange is selected. For example, a
     * product total of 100 and an exchange total of 47.5 show 147.5 when checked and 100 when
     * unchecked.
     */
    fun onCheckSelectStatus() {
        if (isSelect) {
            findViewById<ImageView>(R.id.img_check).setImageResource(R.mipmap.pic_check_select)
            findViewById<BoldTextView>(R.id.text_total_price)
                .text = "￥" + stringToFormat("" + (mProductTotalPrice + mExchangeTotalPrice))
        } else {
            findViewById<ImageView>(R.id.img_check).setImageResource(R.mipmap.pic_check_normal)
            findViewById<BoldTextView>(R.id.text_total_price)
                .text = "￥" + stringToFormat("" + mProductTotalPrice)
        }
    }

    /**
     * Counts the kinds and pieces among exchange rows with a positive count. For example, counts
     * 2, 0 and 3 at unit price 9.5 give 2 kinds, 5 pieces and a total of 47.5. It then refreshes
     * the grand total through `onCheckSelectStatus`.
     */
    fun setExchangeTotalPrice() {
        var number = 0
        var num = 0
        for (child in mExchangeSpecAdapter!!.data) {
            if (child.num == 0) {
                continue
            }
            number++
            num += child.num
        }
        findViewById<RegularTextView>(R.id.text_exchange_num).text = "共${number}种，${num}件"
        mExchangeTotalPrice = num * mExchangeInfo!!.new_price
        findViewById<BoldTextView>(R.id.text_exchange_product_price)
            .text = "￥" + stringToFormat("" + mExchangeTotalPrice)

        onCheckSelectStatus()

    }


    /**
     * Returns -1 when the activity was started without extras or without a `pId` entry.
     */
    private fun getPId(): Int {
        val bundle = intent.extras
        if (bundle == null) {
            return -1
        }
        return bundle.getInt("pId", -1)
    }

    /**
     * Returns the `orderSpec` extra passed in by the caller, or an empty string if it is absent.
     * It is sent as-is to the order-info request.
     */
    private fun getSpec(): String {
        val bundle = intent.extras
        if (bundle == null) {
            return ""
        }
        return bundle.getString("orderSpec", "")
    }

    // JSON array of {"spec_id", "num"} for specs with a positive count; empty string if none
    fun getProductAttribute(sonList: ArrayList<SpecInfoResp>): String {
        // For example, specs (5, num 2) and (6, num 0) produce `[{"spec_id":5,"num":2}]`.
        val array = JSONArray()
        for (child in sonList) {
            if (child.num > 0) {
                val `object` = JSONObject()
                `object`.put("spec_id", child.spec_id)
                `object`.put("num", child.num)
                array.put(`object`)
            }
        }
        // Callers treat the empty string as "nothing chosen": the buttons show a toast and
        // `onAddCarAction` sends no request.
        if (array.length() == 0) {
            return ""
        }
        return array.toString()
    }

    /**
     * Builds a JSON array of products, each with `product_id` and a `spec` array. The main product
     * lists every one of its specs with their counts. When selected, the exchange product is
     * appended with only the specs whose count is non-zero.
     */
    fun getSubmitPInfo(): String {

        val array = JSONArray()
        val product1 = JSONObject()
        product1.put("product_id", mProductInfo!!.id)
        val specArray = JSONArray()
        for (spec in mProductInfo!!.spec_list) {
            val specObj = JSONObject()
            specObj.put("spec_id", spec.spec_id)
            specObj.put("num", spec.num)
            specArray.put(specObj)
        }
        product1.put("spec", specArray)
        array.put(product1)

        if (isSelect) {
            val product = JSONObject()
            product.put("product_id", mExchangeInfo!!.id)
            val array2 = JSONArray()
            for (spec in mExchangeInfo!!.son_list) {
                if (spec.num == 0) {
                    continue
                }
                val specObj = JSONObject()
                specObj.put("spec_id", spec.id)
                specObj.put("num", spec.num)
                array2.put(specObj)
            }
            product.put("spec", array2)
            array.put(product)
        }
        return array.toString()
    }

    /**
     * Loads the main product using the product id and spec string from the intent. Only the first
     * product in `data.product` is displayed, and an empty or null list shows a toast instead.
     */
    private fun onLoadOrderInfoAction() {
        showLoading("")
        val params = HashMap<String, String?>()
        params["uid"] = "${getUId()}"
        params["token"] = getToken()
        params["enter_type"] = "1"
        params["product_id"] = "${getPId()}"
        params["spec_android"] = getSpec()

        onRequestAction(HttpUrls.ORDER_INFO_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestError(msg: String) {}

                override fun onRequestSuccess(
                    info: String,
                    resp: String
                ) {
                    val data = JSONObject(resp).getJSONObject("data")
                    // The `TypeToken` is needed so Gson produces a typed list of `ProductResp`
                    // rather than untyped maps.
                    val type = object : TypeToken<List<ProductResp>?>() {}.type
                    var productList: List<ProductResp>? = Gson().fromJson(
                        data.getString("product"),
                        type
                    )
                    if (productList == null) {
                        productList = ArrayList()
                    }
                    if (productList.size <= 0) {
                        showToast("商品信息有误")
                        return
                    }
                    setProductInfo(productList.get(0))
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * Loads the exchange product offered with the current product id and passes the result to
     * `setExchangeProductInfo`.
     */
    public fun onLoadAddProductAction() {
        showLoading("")
        val params = HashMap<String, String?>()
        params["uid"] = "${getUId()}"
        params["token"] = getToken()
        params["product_id"] = "${getPId()}"

        onRequestAction(HttpUrls.SHOP_PRODUCT_EXCHANGE_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestError(msg: String) {}

                override fun onRequestSuccess(
                    info: String,
                    resp: String
                ) {
                    val data = JSONObject(resp).getJSONObject("data") ?: return
                    // `optString` gives an empty string when `details` is missing. Gson returns
                    // null for empty input, which leads to the toast below.
                    val details = data.optString("details")
                    val exchange = Gson().fromJson<ProductExchangeResp>(
                        details,
                        ProductExchangeResp::class.java
                    )
                    if (exchange == null) {
                        showToast("换购商品信息有误")
                        return
                    }
                    setExchangeProductInfo(exchange)
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * Adds one product to the cart. It returns without any request when `specInfo` is empty, so a
     * main product with no positive spec counts is never sent.
     */
    public fun onAddCarAction(type: Int, pId: Int, specInfo: String) {
        HHLog.w("选择的规格：" + specInfo)
        if (specInfo.length == 0) {
            return
        }
        showLoading("")
        val params = HashMap<String, String?>()
        params["uid"] = "${getUId()}"
        params["token"] = getToken()
        params["product_id"] = "${pId}"
        params["addtype"] = "1"
        params["spec_android"] = specInfo

        onRequestAction(HttpUrls.CAR_ADD_URL, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestError(msg: String) {}
                override fun onRequestSuccess(info: String, resp: String) {
                    // After the main product (type 1) succeeds and the exchange is still selected,
                    // the exchange specs are added as a type 2 request. The success toast is then
                    // shown only once, after the second request. A failure of the first request
                    // never triggers the second.
                    if (type == 1 && isSelect && mExchangeInfo != null) {
                        val sonList = ArrayList<SpecInfoResp>()
                        for (son in mExchangeInfo!!.son_list) {
                            val spec = SpecInfoResp()
                            spec.spec_id = son.id
                            spec.num = son.num
                            sonList.add(spec)
                        }
                        onAddCarAction(2, mExchangeInfo!!.id, getProductAttribute(sonList))
                        return
                    }

                    showToast(info)
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }
}
