/*
 * Shows the tracking history of one shipment. The carrier name and tracking number come straight
 * from the launching intent's extras and are only displayed; the list of trace entries is fetched
 * from the server using the orderId and wuliuId extras. initData fills the two header texts and
 * starts the first load, and pull-to-refresh reruns the same load. onLoadLogisticsAction posts
 * uid, token, order_id and wuliu_id, parses data.wuliu_info.Traces into LogisticsResp items, and
 * either hands them to mAdapter or swaps the list for the empty layout.
 */
package com.valtavia.meihe.ui.act.shop.order

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderLogisticsAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.LogisticsResp
import kotlinx.android.synthetic.main.act_order_logistics.*
import org.json.JSONObject

/**
 * 跳转物流
 */
class OrderLogisticsAct :ProAct() {

    /**
     * Created in initRecyclerView and null until then; every later use forces it with !!, so a
     * successful response must not arrive before that setup.
     */
    var mAdapter: OrderLogisticsAdapter? =null

    override fun init() {
        setTitle("查看物流")
        initRefreshLayout()
        initRecyclerView()
    }

    override  fun initListener() {
        // Copies whatever text_express_code currently shows, which initData set from the
        // logisticsCode extra, so an empty string is copied when no code was passed.
        text_copy.setOnClickListener {
            //获取剪贴板管理器
            val cm = getContext().getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // 创建普通字符型ClipData
            val mClipData = ClipData.newPlainText(null, text_express_code.text.toString())
            // 将ClipData内容放到系统剪贴板里。
            cm.setPrimaryClip(mClipData)
            showToast("快递单号已复制到粘贴板")
        }
    }

    override  fun initData() {
        text_express_name.text=getWuLiuTitle()
        text_express_code.text=getWuLiuCode()
        //加载数据
        onLoadLogisticsAction()
    }

    private fun initRefreshLayout() {
        // Load-more is enabled but closed at once, because the whole trace list arrives in one
        // response; only refresh actually reloads.
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener { onLoadLogisticsAction() }
        smartRefreshLayout.setOnLoadMoreListener { //没有更多数据了
            smartRefreshLayout.finishLoadMore()
        }
    }

    private fun initRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.setLayoutManager(LinearLayoutManager(getContext()))
        mAdapter = OrderLogisticsAdapter(recyclerView)
        recyclerView.setAdapter(mAdapter)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        mAdapter!!.setOnItemChildClickListener { _, _, position ->
            val resp=
                mAdapter!!.data.get(position) as LogisticsResp
        }
    }

    /**
     * 获取订单id
     */
    fun getOrderId():Int{
        // Returns 0 when the activity has no extras or no orderId entry; onLoadLogisticsAction
        // treats 0 as a missing order.
        return if(intent.extras==null){
            0
        }else{
            intent.extras!!.getInt("orderId",0)
        }
    }

    /**
     * 获取物流id
     */
    fun getWuLiuId():Int{
        // Uses the same 0 fallback as getOrderId, but a 0 here does not block the request and is
        // sent as wuliu_id="0".
        return if(intent.extras==null){
            0
        }else{
            intent.extras!!.getInt("wuliuId",0)
        }
    }

    /**
     * 获取物流名称
     */
    fun getWuLiuTitle():String{
        // Falls back to an empty string, so the header shows blank text when no carrier name was
        // passed.
        return if(intent.extras==null){
            ""
        }else{
            intent.extras!!.getString("logisticsTitle","")
        }
    }

    /**
     * 获取物流号
     */
    fun getWuLiuCode():String{
        return if(intent.extras==null){
            ""
        }else{
            intent.extras!!.getString("logisticsCode","")
        }
    }

    /**
     * 加载数据
     */
    private fun onLoadLogisticsAction() {
        // Stops before any request when the order id is absent; finishRefresh is still called so a
        // pull-to-refresh that led here does not keep spinning.
        if(getOrderId()==0){
            showToast("订单有误")
            smartRefreshLayout.finishRefresh()
            return
        }
        showLoading("")
        // Every value is sent as a string; for example, orderId 57 and wuliuId 3 become
        // order_id="57" and wuliu_id="3".
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_id"] = getOrderId().toString()
        params["wuliu_id"] = getWuLiuId().toString()
        onRequestAction(HttpUrls.ORDER_LOGISTICS_URL, HttpUrls.getRequestBody(params), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String,response:String) {
                // Expects the body shaped as data.wuliu_info.Traces; getJSONObject and getString
                // throw JSONException if any of these keys is missing, and getString passes the
                // Traces value on as JSON text for Gson to map.
                val kuaidiObj= JSONObject(response).getJSONObject("data").getJSONObject("wuliu_info")
                //物流列表数据
                val listLogistics = Gson().fromJson<List<LogisticsResp>>(
                    kuaidiObj.getString("Traces"),
                    object : TypeToken<List<LogisticsResp>>() {}.type
                )?: ArrayList()
                // A null result from Gson, such as when Traces holds the text null, has already
                // become an empty list, so this branch covers both empty and null trace data.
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
                // Marks load-more as having no further data, matching the single-response design.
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
        return R.layout.act_order_logistics
    }
}
