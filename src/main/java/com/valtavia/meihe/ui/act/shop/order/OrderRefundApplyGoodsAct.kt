/*
 * Lists the products of one order that can still enter after-sales and lets the user choose which
 * ones to claim. Order details load on start and on pull-to-refresh. The product_list is filtered
 * and handed to the adapter, whose JSON items carry isSelect and isOpen flags that are toggled in
 * place. The header check icon and the per-item checks are kept in step through isSelectAll.
 * Confirm joins the selected product_id values and passes them, with orderId and an is_part flag,
 * to OrderRefundApplyAct for a result.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderRefoundGoodsAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class OrderRefundApplyGoodsAct : ProAct() {

    /**
     * Created in initRecyclerView during init; every later !! use depends on init running first.
     */
    var mAdapter: OrderRefoundGoodsAdapter? = null
    /**
     * Holds the last loaded order JSON. It is null until the first successful load, which is why
     * confirm checks it before use.
     */
    var mOrderDetails: JSONObject? = null

    override fun getLayoutId(): Int {
        return R.layout.act_order_refund_apply_goods
    }

    override fun init() {
        setTitle("申请售后")

        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {

        findViewById<ImageView>(R.id.imgAll).setOnClickListener {
            // The state is read before any item changes. If all items are selected, every item is
            // cleared; otherwise every item is selected. The icon follows the same captured value.
            val isSelectAll = isSelectAll()
            mAdapter!!.data.forEach { item ->
                item.put("isSelect", !isSelectAll)
            }
            mAdapter!!.notifyDataSetChanged()
            if (isSelectAll) {
                findViewById<ImageView>(R.id.imgAll).setImageResource(R.mipmap.pic_check_rect_normal)
            } else {
                findViewById<ImageView>(R.id.imgAll).setImageResource(R.mipmap.pic_check_rect_select)
            }
        }

        findViewById<MediumTextView>(R.id.textConfirm).setOnClickListener {
            if (mOrderDetails == null) {
                showToast("订单信息有误")
                return@setOnClickListener
            }
            val selectIds = getSelectIds()
            if (selectIds.isEmpty()) {
                showToast("请选择需要售后的商品")
                return@setOnClickListener
            }
            val bundle = Bundle()
            // orderId is taken from the loaded details, not from the launching extras.
            bundle.putInt("orderId", mOrderDetails!!.optInt("id"))
            bundle.putString("productIds", selectIds)
            val arr = getSelectIds().split(",")
            //is_part 是否部分退货，选中的商品列表跟订单商品列表长度一致视为选中全部，退货类型传1=全部退货，其它=部分退货
            val allProductList = mOrderDetails!!.optJSONArray("product_list")
            // The count is compared with the full product_list from the details, not with the
            // filtered adapter list. For example, 3 order products with 2 selected gives 2, and
            // all 3 selected gives 1.
            val isPart = if (arr.size != allProductList.length()) 2 else 1
            bundle.putInt("is_part", isPart)
            onIntentForResult(OrderRefundApplyAct::class.java, bundle, 8888)

        }
    }

    override fun initData() {
        showLoading("")
        onLoadOrderDetailsAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        // Refresh reloads the same order; load-more is disabled and its listener is empty.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            onLoadOrderDetailsAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = OrderRefoundGoodsAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // The action depends on which child view was clicked. The spec open/close views toggle
        // isOpen. item_layout opens the product page by product_id. imgCheck toggles isSelect and
        // updates the header icon to match.
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = mAdapter!!.data[position]
            if (view.id == R.id.open_spec_layout || view.id == R.id.close_spec_layout) {
                item.put("isOpen", !item.optBoolean("isOpen"))
                mAdapter!!.notifyItemChanged(position)
            } else if (view.id == R.id.item_layout) {
                val bundle = Bundle()
                bundle.putInt("pId", item.optInt("product_id"))
                onIntent(ShopDetailsNewAct::class.java, bundle)
            } else if (view.id == R.id.imgCheck) {
                item.put("isSelect", !item.optBoolean("isSelect"))
                mAdapter!!.notifyItemChanged(position)

                if (isSelectAll()) {
                    findViewById<ImageView>(R.id.imgAll).setImageResource(R.mipmap.pic_check_rect_select)
                } else {
                    findViewById<ImageView>(R.id.imgAll).setImageResource(R.mipmap.pic_check_rect_normal)
                }
            }
        }

    }

    private fun setOrderProductList(productList: List<JSONObject>) {
        // Each reload resets the header icon to unchecked, whatever isSelect values the new items
        // hold.
        findViewById<ImageView>(R.id.imgAll).setImageResource(R.mipmap.pic_check_rect_normal)
        mAdapter!!.setData(productList)
    }

    fun getOrderId(): Int {
        val bundle = intent.extras
        if (bundle == null) {
            return 0
        }
        return bundle.getInt("orderId", 0)
    }

    /**
     * A missing isSelect counts as false. An empty list counts as all selected, so tapping the
     * header on an empty list only shows the unchecked icon.
     */
    private fun isSelectAll(): Boolean {
        mAdapter!!.data.forEach { item ->
            if (!item.optBoolean("isSelect", false)) {
                return false
            }
        }
        return true
    }

    /**
     * Builds a comma-joined id list; for example, selected ids 12 and 15 give "12,15". The
     * trailing comma is cut, and no selection returns an empty string.
     */
    private fun getSelectIds(): String {
        var result = ""
        mAdapter!!.data.forEach { item ->
            if (item.optBoolean("isSelect", false)) {
                result += item.optString("product_id") + ","
            }
        }
        if (result.isNotEmpty()) {
            result = result.substring(0, result.length - 1)
        }
        return result
    }

    private fun onLoadOrderDetailsAction() {
        // Without an orderId no request is sent, and the refresh spinner is stopped so it does not
        // keep spinning.
        if (getOrderId() == 0) {
            showToast("订单信息有误")
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
            return
        }

        val params: HashMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_id"] = getOrderId().toString()
        params["after_type"] = "2"

        onRequestAction(HttpUrls.ORDER_DETAILS_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val data = JSONObject(response).optJSONObject("data")
                    mOrderDetails = data

                    findViewById<MediumTextView>(R.id.textOrderNumber).text =
                        "订单号：${data!!.optString("order_number")}"

                    val productList = data.optJSONArray("product_list")

                    val resultList = mutableListOf<JSONObject>()
                    for (i in 0 until productList!!.length()) {
                        val item = productList.optJSONObject(i)
                        val afterStatus = item.optInt("after_status")
                        // Only items with after_status 0 or 3 are shown. Other items stay out of
                        // the adapter but still count in the is_part comparison.
                        if (afterStatus == 0 || afterStatus == 3) {
                            resultList.add(item)
                        }
                    }

                    setOrderProductList(resultList)
                }

                // Clears the loading dialog and the refresh state, and marks load-more as having
                // no more data.
                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }

                override fun onRequestError(response: String) {
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

}
