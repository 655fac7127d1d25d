/*
 * Shows a paged list of refund orders that supports pull-to-refresh and load-more, with an
 * empty-state view when no rows exist. mPage drives paging: refresh and initData reset it to 1,
 * load-more increments it, and a failed request rolls it back. Tapping a row opens
 * OrderRefundDetailsAct, and returning from it with request code 8888 reloads the first page.
 * onLoadOrderListAction is the single loader that every path calls.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderRefundAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import kotlinx.android.synthetic.main.act_order_refund.*
import org.json.JSONObject

/**
 * 退款订单
 *
 */
class OrderRefundAct : ProAct() {

    /**
     * Holds the list rows as raw JSONObject items from the server.
     */
    var mAdapter: OrderRefundAdapter? = null
    /**
     * The 1-based page that is sent with the next list request.
     */
    var mPage: Int = 1

    override fun init() {
        setTitle("退款商品")
        initRefreshLayout()
        initOrderRecyclerView()
    }

    override fun initListener() {
        
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        onLoadOrderListAction()
    }

    private fun initRefreshLayout() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadOrderListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // Advances the page first, and onRequestError undoes this if the load fails, so a
            // retry asks for the same page.
            mPage++
            onLoadOrderListAction()
        }
    }

    private fun initOrderRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = OrderRefundAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { viewGroup, view, i ->
            val obj = mAdapter!!.data[i] as JSONObject
            when(view.id){
                R.id.itemLayout,R.id.text_pay -> {
                    val bundle = Bundle()
                    bundle.putInt("orderId", obj.optInt("id"))
                    // The result code is ignored, and any return under 8888 triggers a reload in
                    // onActivityResult.
                    onIntentForResult(OrderRefundDetailsAct::class.java, bundle, 8888)
                }
            }
        }
    }

    private fun onLoadOrderListAction() {
        val map = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["page"] = mPage.toString()
        onRequestAction(HttpUrls.ORDER_REFUND_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response)
                val array = data.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                for (i in 0 until array.length()) {
                    list.add(array.optJSONObject(i))
                }
                // An empty page marks the end of the data for load-more.
                if (list.size == 0) smartRefreshLayout.finishLoadMoreWithNoMoreData()
                if (mPage == 1) {
                    // Page 1 replaces all rows and scrolls back to the top, while later pages
                    // append.
                    mAdapter!!.setData(list)
                    (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
                    (recyclerView.layoutManager as LinearLayoutManager).stackFromEnd = false
                } else {
                    mAdapter!!.addMoreData(list)
                }
                // The check uses the adapter's total rows rather than this page, so an empty later
                // page still keeps the list visible.
                if (mAdapter!!.data.size == 0) {
                    smartRefreshLayout.visibility = View.GONE
                    order_empty_layout.visibility = View.VISIBLE
                } else {
                    smartRefreshLayout.visibility = View.VISIBLE
                    order_empty_layout.visibility = View.GONE
                }
            }

            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }

            override fun onRequestError(response: String) {
                // Only pages after the first are rolled back, so mPage never drops below 1.
                if (mPage > 1) mPage--
            }
        })
    }

    /**
     * 确认、取消订单
     */
  private  fun onCancelOrderAction(orderId:Int,url:String){
      // Posts order_id to the given url, and on success reloads from page 1 so the list reflects
      // the new state.
      showLoading("")
      val map = HashMap<String, String>()
      map["uid"] = uId.toString()
      map["token"] = token
      map["order_id"] = orderId.toString()
      onRequestAction(url, HttpUrls.getRequestBody(map), object : IRequestCallback {
          override fun onRequestSuccess(msg: String, response: String) {
              showToast(msg)
              showLoading("")
              mPage = 1
              onLoadOrderListAction()
          }
          override fun onRequestFinish() { hideLoading() }
          override fun onRequestError(response: String) {}
      })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the first page on any return from the details screen, whatever the result code.
        if (requestCode == 8888) {
            showLoading("")
            mPage = 1
            onLoadOrderListAction()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_refund
    }
}
