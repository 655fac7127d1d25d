/*
 * Shows either comment replies or likes, depending on the "type" extra (2 means likes; any other
 * value, or a missing one, is shown as comment replies), as a paged list with pull-to-refresh and
 * load-more. Pages are appended to mMessageList, and after each successful page the whole list is
 * handed to the adapter. initData must run before a refresh, because the refresh listener clears
 * mMessageList. Tapping a post block opens that post in TieDetailsAct.
 */
package com.valtavia.meihe.ui.act.user

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.UserMessageCommentAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.MessageCommentResp
import com.valtavia.meihe.ui.act.tie.TieDetailsAct
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

/**
 * FileDescribe：评论回复
 */
class UserMessageCommentAct : ProAct() {
    private var mAdapter: UserMessageCommentAdapter? = null
    /**
     * Holds every page loaded so far. It is null until initData creates it, and a refresh empties
     * it before the reload.
     */
    private var mMessageList: ArrayList<MessageCommentResp>? = null
    private var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.act_user_message_comment
    }

    override fun init() {
        // Type 2 gives the title for likes; any other value, including the default of 3, gives the
        // title for comment replies.
        if (getLoadType() == 2) {
            setTitle("赞")
        } else {
            setTitle("评论回复")
        }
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
            // Clears the list before the request, so a failed refresh shows nothing new until the
            // next success.
            mMessageList!!.clear()
            onLoadMessageListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            mPage++
            onLoadMessageListAction()
        }
    }

    /**
     * 初始化表格
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = UserMessageCommentAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        // Passes the same type to the adapter that the title and the request use.
        mAdapter!!.setShowType(getLoadType())
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        mAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val resp = mAdapter!!.data[position]
            when (view.id) {
                // Taps on the avatar are caught but do nothing.
                R.id.img_head -> {

                }

                R.id.tie_layout -> {
                    //推文时，跳转到对应的帖子id
                    val bundle = Bundle()
                    // Opens the post that the comment or like belongs to, by the id in tie_info.
                    bundle.putInt("tieId", resp.tie_info.id)
                    onIntent(TieDetailsAct::class.java, bundle)
                }
            }
        }
    }

    override fun initListener() {
    }

    override fun initData() {
        mMessageList = ArrayList()
        mPage = 1
        onLoadMessageListAction()
    }

    /**
     * Returns 3 when the activity has no extras or no "type" key, so a plain start shows comment
     * replies.
     */
    private fun getLoadType(): Int {
        val bundle = intent.extras
                ?: return 3

        return bundle.getInt("type", 3)
    }

    /**
     * 获取消息列表
     */
    private fun onLoadMessageListAction() {
        // Every load shows the loading dialog here, including refresh and load-more.
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = getLoadType().toString()
        map["page"] = mPage.toString()
        onRequestAction(HttpUrls.MESSAGE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response)
                val listData = data.getString("data")
                val orderList = Gson().fromJson<ArrayList<MessageCommentResp>?>(
                        listData,
                        object : TypeToken<List<MessageCommentResp>>() {

                        }.type
                ) ?: ArrayList()
                // An empty page disables further load-more.
                if (orderList.size == 0) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }
                // Pages add up: if page 1 brings 10 items and page 2 brings 5, the adapter is
                // given all 15.
                mMessageList!!.addAll(orderList)
                mAdapter!!.setData(mMessageList)
                // The empty view is shown only when no page so far has brought any items.
                if (mMessageList!!.size == 0) {
                    findViewById<View>(R.id.message_empty).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.message_empty).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }
            }

            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: String) {
                // Undoes the load-more increment so that the same page is asked for on the next
                // try.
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
