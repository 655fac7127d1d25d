/*
 * Shows the message centre: a paged list of messages plus unread-count badges for comments and
 * likes, loaded page by page from the server. Pull-to-refresh, load-more, the first load and a
 * return from the comment screen all set mPage and then call onLoadMessageListAction. That method
 * posts the page number and fills the badges and the adapter from the reply. Tapping a message
 * opens a web page, a message detail screen or an order screen, depending on fields of that
 * message. The two header rows open UserMessageCommentAct with request code 8888, so that a return
 * triggers a reload from page 1.
 */
package com.valtavia.meihe.ui.act.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.UserMessageAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.MessageResp
import com.valtavia.meihe.ui.act.WebViewAct
import com.valtavia.meihe.ui.act.shop.order.OrderDetailsAct
import com.valtavia.meihe.ui.act.shop.order.OrderRefundDetailsAct
import com.valtavia.meihe.utils.recyclerview.LinearSpacingItemDecoration
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

/**
 * FileDescribe：消息中心
 */
class UserMessageAct : ProAct() {
    /**
     * Created in initRecyclerView; later uses dereference it with !!, so they rely on that having
     * run first.
     */
    private var mAdapter: UserMessageAdapter? = null
    /**
     * One-based page number sent as "page". It is reset to 1 for a refresh, the first load and a
     * return from request 8888, raised by load-more, and lowered again if that request fails.
     */
    private var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.act_user_message
    }

    override fun init() {
        setTitle("消息中心")
        initRefreshView()
        initRecyclerView()
    }

    /**
     * 初始化刷新控件
     */
    private fun initRefreshView() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            onLoadMessageListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // The page is raised before the request; onRequestError undoes this so that a failed
            // page is asked for again.
            mPage++
            onLoadMessageListAction()
        }
    }

    /**
     * 初始化表格
     */
    private fun initRecyclerView() {
        val padding = Apps.dp2px(10f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(0, 0, padding, padding))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = UserMessageAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // Chooses the target from the tapped message, for example pt_type 3 with return_id 0 opens
        // message_url in WebViewAct, and pt_type 3 with return_id 42 opens UserMessageDetailsAct
        // with msgId 42.
        mAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val resp = mAdapter!!.data[position]
            if (resp.pt_type == 3) {
                if (resp.return_id == 0) {
                    val bundle = Bundle()
                    bundle.putString("content", resp.message_url)
                    bundle.putString("title", resp.subtitle)
                    onIntent(WebViewAct::class.java, bundle)
                } else {
                    val bundle = Bundle()
                    bundle.putInt("msgId", resp.return_id)
                    bundle.putString("title", resp.title)
                    bundle.putString("content", resp.content)
                    bundle.putString("create_date", resp.create_date)
                    onIntent(UserMessageDetailsAct::class.java, bundle)
                }
            } else {
                // For any pt_type other than 3, return_id is passed on as an order id, and
                // after_type goes along with it.
                val bundle = Bundle()
                bundle.putInt("afterType", resp.after_type)
                bundle.putInt("orderId", resp.return_id)
                // return_type 9 selects the refund detail screen; every other value opens the
                // plain order detail screen.
                if (resp.return_type == 9) {
                    onIntent(OrderRefundDetailsAct::class.java, bundle)
                } else {
                    onIntent(OrderDetailsAct::class.java, bundle)
                }
            }
        }
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.comment_message_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 3)
            // Type 3 asks UserMessageCommentAct for comment replies and type 2 for likes. Both
            // rows share request code 8888, which onActivityResult checks.
            onIntentForResult(UserMessageCommentAct::class.java, bundle, 8888)
        }
        findViewById<LinearLayout>(R.id.praise_message_layout).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            onIntentForResult(UserMessageCommentAct::class.java, bundle, 8888)
        }
    }

    override fun initData() {
        // Only this first load shows the loading dialog; onRequestFinish hides it after every
        // request.
        showLoading("")
        mPage = 1
        onLoadMessageListAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list reloads for every result code, so the unread badges are read again after the
        // user returns from the comment or like list.
        if (requestCode == 8888) {
            mPage = 1
            onLoadMessageListAction()
        }
    }

    private fun onLoadMessageListAction() {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // This list always asks for type "1", unlike the comment screen, which sends 2 or 3.
        map["type"] = "1"
        map["page"] = mPage.toString()
        onRequestAction(HttpUrls.MESSAGE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response)
                // The unread counts come back with every page. A reply without no_see, comment or
                // zan makes the JSON getters throw.
                val noSee = data.getJSONObject("no_see")
                val commentCount = noSee.getInt("comment")
                // A count of zero or less hides the badge; a count of 5 shows the text "5".
                if (commentCount <= 0) {
                    findViewById<BGABadgeRelativeLayout>(R.id.comment_layout).hiddenBadge()
                } else {
                    findViewById<BGABadgeRelativeLayout>(R.id.comment_layout).showTextBadge(commentCount.toString())
                }
                val zanCount = noSee.getInt("zan")
                if (zanCount <= 0) {
                    findViewById<BGABadgeRelativeLayout>(R.id.fabulous_layout).hiddenBadge()
                } else {
                    findViewById<BGABadgeRelativeLayout>(R.id.fabulous_layout).showTextBadge(zanCount.toString())
                }

                val listData = data.getString("data")
                val orderList = Gson().fromJson<ArrayList<MessageResp>>(
                        listData,
                        object : TypeToken<List<MessageResp>>() {

                        }.type
                ) ?: ArrayList()
                // An empty page stops further load-more, and on page 1 it also leaves the list
                // empty.
                if (orderList.size == 0) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }
                // Page 1 replaces the adapter data, so a refresh drops older pages; later pages
                // are appended.
                if (mPage == 1) {
                    mAdapter!!.setData(orderList)
                } else {
                    mAdapter!!.addMoreData(orderList)
                }
                // The choice between the empty view and the list depends on the adapter's total
                // count, not on the size of this page.
                if (mAdapter!!.itemCount == 0) {
                    findViewById<View>(R.id.message_empty).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.message_empty).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }
            }

            // The same callback serves the first load, refresh and load-more, so it closes all
            // three indicators whichever one is running.
            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: String) {
                // The page is never lowered below 1.
                if (mPage > 1) {
                    mPage--
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending list request when the screen closes.
        onCancelRequest()
    }
}
