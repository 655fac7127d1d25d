/*
 * Shows a paged list of shop orders filtered by the order type in the fragment arguments, and lets
 * the user act on each order. The list is reloaded from page 1 on every resume, on
 * pull-to-refresh, after an order action succeeds and after returning from the pay screen.
 * Load-more steps mPage forward, and a failed load steps it back. Item buttons either confirm
 * through one shared TipsDialog and post the order id to a delete, cancel or accept URL, or open
 * the logistics, details or payment screens. The balance from the latest list response is handed
 * on to payment.
 */
package com.valtavia.meihe.ui.fragment.shop

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.order.OrderListAdapter
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.LogisticsResp
import com.valtavia.meihe.http.resp.OrderPrepayResp
import com.valtavia.meihe.http.resp.OrderResp
import com.valtavia.meihe.ui.act.shop.order.OrderDetailsAct
import com.valtavia.meihe.ui.act.shop.order.OrderLogisticsDetailsAct
import com.valtavia.meihe.ui.act.shop.order.OrderPayAct
import com.valtavia.meihe.utils.dialog.OrderWuliuDialog
import com.valtavia.meihe.utils.dialog.TipsDialog

import kotlinx.android.synthetic.main.act_order_list_fragment.view.*

import org.json.JSONObject

/**
 *    desc   :     订单列表界面
 */
class OrderListFragment : ProFragment() {

    //订单列表适配器
    var mAdapter: OrderListAdapter? = null

    //当前账户余额
    var mBalance = 0.0

    //提示对话框
    var mTipsDialog: TipsDialog? = null

    /**
     * Order type filter sent as "type" on every list request; it is re-read from the arguments on
     * each resume.
     */
    var mType = 0

    //加载的页码值
    var mPage = 1

    override fun getRootLayoutResID() = R.layout.act_order_list_fragment

    override fun initData() {}

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initView() {
        initRefreshLayout()
        initOrderRecyclerView()
        mTipsDialog = TipsDialog(context)
    }

    override fun onResume() {
        super.onResume()
        // Resetting to page 1 on each resume means coming back to this fragment always shows fresh
        // first-page data, not the pages loaded before.
        mType = getOrderType()
        showLoading("")
        mPage = 1
        onLoadOrderListAction()
    }

    override fun initListener() {}

    /**
     * 初始化刷新控件
     */
    private fun initRefreshLayout() {
        requireView().smartRefreshLayout.setEnableLoadMore(true)
        requireView().smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadOrderListAction()
        }

        requireView().smartRefreshLayout.setOnLoadMoreListener {
            // The page is advanced before the request; onRequestError undoes this so a failed page
            // can be asked for again.
            mPage++
            onLoadOrderListAction()
        }
    }

    /**
     * 初始化订单列表控件和事件
     */
    private fun initOrderRecyclerView() {
        requireView().recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = OrderListAdapter(requireView().recyclerView)
        requireView().recyclerView.adapter = mAdapter
        requireView().recyclerView.itemAnimator = DefaultItemAnimator()

        // One TipsDialog instance serves all three confirm actions, so each tap replaces its click
        // listener and the confirm acts on the order captured by the latest tap.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter!!.data[position]
            if (view.id == R.id.text_one_action) {
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("提示")
                mTipsDialog!!.setTips("确定要删除该订单吗？")
                // Only the confirm button triggers the request; any other click on the dialog does
                // nothing here.
                mTipsDialog!!.setOnClickListener {
                    if (it.id == R.id.tv_confirm) {
                        onCancelOrderAction(item.id, HttpUrls.ORDER_DELETE_URL)
                    }
                }
            } else if (view.id == R.id.text_two_action) {
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("提示")
                mTipsDialog!!.setTips("确定要取消该订单吗？")
                mTipsDialog!!.setOnClickListener {
                    if (it.id == R.id.tv_confirm) {
                        onCancelOrderAction(item.id, HttpUrls.ORDER_CANCEL_URL)
                    }
                }
            } else if (view.id == R.id.text_wl) {
                val wuliu = item.wuliu
                // With several shipments the user picks one in a chooser, and otherwise the first
                // record's number is passed straight to the logistics screen.
                if (wuliu.size > 1) {
                    //如果物流不止一条的话，就需要让用户选择查看哪条物流
                    val dialog = OrderWuliuDialog(context, object : OrderWuliuDialog.OnClick {
                        override fun click(wuliu: LogisticsResp) {
                            val bundle = Bundle()
                            bundle.putInt("orderId", item.id)
                            bundle.putString(
                                "wuliu_number",
                                wuliu.wuliu_number
                            )
                            onIntent(
                                OrderLogisticsDetailsAct::class.java,
                                bundle
                            )
                        }
                    })
                    dialog.show()
                    dialog.setWuLiuList(wuliu)
                } else {
                    val bundle = Bundle()
                    bundle.putInt("orderId", item.id)
                    bundle.putString("wuliu_number", item.wuliu[0].wuliu_number)
                    onIntent(OrderLogisticsDetailsAct::class.java, bundle)
                }
            } else if (view.id == R.id.text_after) {
                val bundle = Bundle()
                bundle.putInt("afterType", 2)
                bundle.putInt("orderId", item.id)
                onIntent(OrderDetailsAct::class.java, bundle)
            } else if (view.id == R.id.text_q_r) {
                // Builds a prepay object from the list item so the pay screen can pay an existing
                // order, using the balance from the last list response; request code 8888 is
                // matched in onActivityResult.
                val resp = OrderPrepayResp()
                resp.order_number = item.order_number
                resp.order_id = item.id
                resp.uid = item.uid
                resp.pay_price = item.pay_price
                resp.zfend_time = item.zfend_time
                resp.balance = mBalance
                val bundle = Bundle()
                bundle.putSerializable("prepayOrder", resp)
                bundle.putInt("dataType", 2)
                onIntentForResult(OrderPayAct::class.java, bundle, 8888)
            } else if (view.id == R.id.text_repay) {
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("温馨提示")
                mTipsDialog!!.setTips("请务必确认您已经收到货，确认收货后不可退款")
                mTipsDialog!!.setOnClickListener {
                    if (it.id == R.id.tv_confirm) {
                        onCancelOrderAction(item.id, HttpUrls.ORDER_ACCEPT_URL)
                    }
                }
            }
        }
    }

    fun getOrderType(): Int {
        // Reads "orderType" from the arguments, giving 0 when the key is absent.
        return arguments?.getInt("orderType", 0)!!
    }

    /**
     * 获取订单列表
     */
    private fun onLoadOrderListAction() {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = mType.toString()
        // The page number selects which slice the server returns; page 1 also decides below
        // whether the adapter is replaced or appended to.
        map["page"] = mPage.toString()
        onRequestAction(
            HttpUrls.ORDER_LIST_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)
                    val string = json.getString("data")
                    // The account balance sits at the top level of the response next to "data" and
                    // is kept for later payments.
                    mBalance = json.getDouble("balance")
                    var list =
                        Gson().fromJson<List<OrderResp?>?>(
                            string,
                            object : TypeToken<List<OrderResp>?>() {}.type
                        )
                    // A null list from Gson is treated as an empty page.
                    if (list == null) {
                        list = ArrayList<OrderResp>()
                    }
                    // An empty page turns off further load-more, for example when page 3 returns
                    // no items; this also happens when page 1 is empty.
                    if (list.size == 0) {
                        requireView().smartRefreshLayout.finishLoadMoreWithNoMoreData()
                    }

                    // Page 1 replaces the adapter data and jumps back to the top, while any later
                    // page is appended after the items already shown.
                    if (mPage == 1) {
                        mAdapter!!.setData(list)
                        (requireView().recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                            0, 0
                        )
                        (requireView().recyclerView.layoutManager as LinearLayoutManager).stackFromEnd =
                            false
                    } else {
                        mAdapter!!.addMoreData(list)
                    }

                    // Visibility follows the total number of items in the adapter, not the size of
                    // this page, so an empty later page keeps the list visible.
                    if (mAdapter!!.data.size == 0) {
                        requireView().smartRefreshLayout.visibility = View.GONE
                        requireView().order_empty_layout.visibility = View.VISIBLE
                    } else {
                        requireView().smartRefreshLayout.visibility = View.VISIBLE
                        requireView().order_empty_layout.visibility = View.GONE
                    }
                }

                override fun onRequestFinish() {
                    hideLoading()

                    // Both refresh and load-more are finished, because either gesture may have
                    // started this request.
                    requireView().smartRefreshLayout.finishRefresh()
                    requireView().smartRefreshLayout.finishLoadMore()
                }

                override fun onRequestError(response: String) {
                    // Rolls back the load-more step, for example a failed page 3 returns mPage to
                    // 2 so the next load-more asks for page 3 again.
                    if (mPage > 1) {
                        mPage--
                    }
                }

            })
    }

    /**
     * 订单操作（取消、删除、确认收货）
     */
    private fun onCancelOrderAction(orderId: Int, url: String) {
        // Shared by delete, cancel and confirm-receipt: only the URL differs, and the body is
        // always uid, token and order_id.
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = orderId.toString()
        onRequestAction(
            url, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // On success the server message is shown and the list reloads from page 1, so
                    // the changed order appears in its new state or disappears.
                    showToast(msg)
                    showLoading("")
                    mPage = 1
                    onLoadOrderListAction()
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                // No extra handling on error, so the list stays as it was.
                override fun onRequestError(response: String) {}

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result from the pay screen, whatever its resultCode, reloads the list from page 1.
        if (requestCode == 8888) {
            showLoading("")
            mPage = 1
            onLoadOrderListAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled when the fragment is destroyed.
        onCancelRequest()
    }

}
