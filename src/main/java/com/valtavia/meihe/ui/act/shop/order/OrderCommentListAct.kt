/*
 * Shows the comments of one order in a refreshable list, and opens a product page when a row is
 * tapped. init sets up the refresh layout and the recycler view, then initData runs the first
 * load. Pull-to-refresh calls the same loader, which posts the user and order ids to the comment
 * list endpoint and replaces the adapter data with the parsed result. The whole list arrives in
 * one response, so load-more only closes its spinner, and each finished request marks the list as
 * having no more data.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.os.Bundle

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderCommentAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.CommentResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct

import kotlinx.android.synthetic.main.act_order_comment_list.*

import org.json.JSONObject

/**
 * 评价 列表
 */
class OrderCommentListAct : ProAct() {

    /**
     * Created in initCommentRecyclerView and dereferenced with !! in the click listener and in the
     * request callback, so init must run before any load.
     */
    var mAdapter: OrderCommentAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_order_comment_list
    }

    override fun init() {
        setTitle("评价")
        initRefreshLayout()
        initCommentRecyclerView()
    }

    override fun initData() {
        onLoadCommentListAction()
    }

    private fun initRefreshLayout() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener { onLoadCommentListAction() }
        smartRefreshLayout.setOnLoadMoreListener { smartRefreshLayout.finishLoadMore() }
    }

    private fun initCommentRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = OrderCommentAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val resp: CommentResp = mAdapter!!.data[position]
            // Only a tap on the row opens the product page, passing the product id under "pId".
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                bundle.putInt("pId", resp.product_id)
                onIntent(ShopDetailsNewAct::class.java, bundle)
            }
        }
    }

    override fun initListener() {

    }

    /**
     * Falls back to 0 when the intent has no extras or no "orderId" entry.
     */
    fun getOrderId(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("orderId", 0)
    }

    private fun onLoadCommentListAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = getOrderId().toString()
        map["type"] = "1"
        onRequestAction(HttpUrls.ORDER_COMMENT_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The body is read as data.list, taken as a JSON string and parsed by Gson. A null
                // parse result becomes an empty list, so the adapter is cleared instead of keeping
                // the old rows.
                val data = JSONObject(response).getJSONObject("data")
                val list = data.getString("list")
                val commentList: List<CommentResp>? = Gson().fromJson(list, object : TypeToken<List<CommentResp>>() {}.type)
                mAdapter!!.data = commentList ?: ArrayList()
            }

            override fun onRequestError(response: String) {

            }

            // Runs after both success and error, so the loading dialog and the refresh spinner are
            // closed either way.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMoreWithNoMoreData()
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
