/*
 * Lists the packages of one order. It posts uid, token and the orderId extra to the package
 * endpoint, keeps each element of the response's data array as a raw JSONObject, and shows them
 * through OrderLogisticsNewAdapter, or an empty layout when there are none. Pull-to-refresh reruns
 * the same request, while load-more is closed at once. Tapping a row's detailsLayout opens
 * OrderLogisticsDetailsAct with the same orderId plus that row's wuliu_number.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderLogisticsNewAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.act_order_logistics_new.*
import org.json.JSONObject

class OrderLogisticsActNew : ProAct() {

    /**
     * Holds raw JSONObject rows; it is assigned in initRecyclerView and forced with !! afterwards.
     */
    var mAdapter: OrderLogisticsNewAdapter? =null

    override fun init() {
        setTitle("物流列表")
        initRefreshLayout()
        initRecyclerView()
    }

    override  fun initListener() {

    }

    override  fun initData() {
        // The loading indicator is shown here only for the first load, since onLoadLogisticsAction
        // itself never shows it and refreshes rely on the pull-to-refresh header.
        showLoading("")
        //加载数据
        onLoadLogisticsAction()
    }

    private fun initRefreshLayout() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener { onLoadLogisticsAction() }
        smartRefreshLayout.setOnLoadMoreListener { //没有更多数据了
            smartRefreshLayout.finishLoadMore()
        }
    }

    private fun initRecyclerView() {
        // 10dp converted to pixels, used as the last two spacing arguments while the first two
        // stay 0.
        val margin = Apps.dp2px(10F)
        recyclerView.addItemDecoration(
            LinearSpacingItemDecoration(
                0,
                0,
                margin,
                margin
            )
        )
        recyclerView.setLayoutManager(LinearLayoutManager(getContext()))
        mAdapter = OrderLogisticsNewAdapter(recyclerView)
        recyclerView.setAdapter(mAdapter)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        // Clicks are filtered by view id, so only detailsLayout navigates; each row is cast back
        // to JSONObject, the type the load step stores.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val jsonObj=
                mAdapter!!.data.get(position) as JSONObject
            if(view.id==R.id.detailsLayout){//跳转物流详情
                val bundle= Bundle()
                bundle.putInt("orderId",getOrderId())
                // optString yields an empty string when a row has no wuliu_number, so the details
                // screen still opens, with that empty value.
                bundle.putString("wuliu_number", jsonObj.optString("wuliu_number"))
                onIntent(OrderLogisticsDetailsAct::class.java,bundle)
            }
        }
    }

    /**
     * 获取订单id
     */
    fun getOrderId():Int{
        // Returns 0 without extras or without an orderId entry; 0 makes onLoadLogisticsAction stop
        // with an error toast.
        return if(intent.extras==null){
            0
        }else{
            intent.extras!!.getInt("orderId",0)
        }
    }

    /**
     * 加载数据
     */
    private fun onLoadLogisticsAction() {
        // Ends the refresh animation even when bailing out, so a pull that led here does not keep
        // spinning.
        if(getOrderId()==0){
            showToast("订单有误")
            smartRefreshLayout.finishRefresh()
            return
        }
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_id"] = getOrderId().toString()
        onRequestAction(HttpUrls.ORDER_LOGISTICS_PACKAGE_URL, HttpUrls.getRequestBody(params), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String,response:String) {
                // The data field is expected to be an array of package objects; each one is kept
                // as it is, with no mapping to a model class.
                val listData= JSONObject(response).optJSONArray("data")
                //物流列表数据
                val listLogistics = ArrayList<JSONObject>()
                // Copies the array by index; for example, a data array of three packages yields
                // three rows in the same order.
                for (i in 0 until listData.length()) {
                    val levelObject = listData.optJSONObject(i)
                    listLogistics.add(levelObject)
                }
                if (listLogistics.size == 0) {
                    smartRefreshLayout.setVisibility(View.GONE)
                    logistics_empty_layout.setVisibility(View.VISIBLE)
                } else {
                    smartRefreshLayout.setVisibility(View.VISIBLE)
                    logistics_empty_layout.setVisibility(View.GONE)
                    mAdapter!!.setData(listLogistics)
                }
            }
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                // Closes the loading dialog and both refresh states, and marks load-more as having
                // nothing further to fetch.
                smartRefreshLayout.finishLoadMoreWithNoMoreData()
            }

            override fun onRequestError(response: String) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        //关闭网络请求
        onCancelRequest()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_logistics_new
    }
}
