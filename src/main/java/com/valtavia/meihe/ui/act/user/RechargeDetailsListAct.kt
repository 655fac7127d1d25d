/*
 * Shows a paged list of account detail records loaded from the server, filtered by the selected
 * tab. Tab selection, pull-to-refresh and load-more all reset or advance mPage and then call
 * onRechargeListAction. That method posts a request and appends each returned page to mDataList,
 * which showList hands to the adapter. mRequestSeq lets only the newest request change the list.
 * mDataList is created in initTabLayout, so init must run before any listener fires.
 */
package com.valtavia.meihe.ui.act.user

import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.RechargeDetailsListAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.RechargeResp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class RechargeDetailsListAct : ProAct() {

    /**
     * One-based page number sent as "page". Refresh and tab changes reset it to 1, load-more adds
     * 1, and a failed newest request takes that 1 back.
     */
    var mPage = 1
    /**
     * Position of the selected tab. 0 sends no "type" filter, while 1 and 2 are sent as is.
     */
    var mTabType = 0
    /**
     * Raised by one for each request. A reply whose captured number no longer matches is ignored,
     * so a slow reply for an old tab cannot append into the new tab's list.
     */
    private var mRequestSeq = 0
    var mAdapter: RechargeDetailsListAdapter? = null
    /**
     * Rows from every page loaded so far, in server order. It is null until initTabLayout runs.
     */
    var mDataList: ArrayList<RechargeResp>? = null

    override fun getLayoutId(): Int {
        return R.layout.act_recharge_details_list
    }

    override fun init() {
        setTitle("明细")
        initRefreshView()
        initTabLayout()
        getRecyclerView().setHasFixedSize(true)
        getRecyclerView().isNestedScrollingEnabled = false
        getRecyclerView().isFocusableInTouchMode = false
        getRecyclerView().layoutManager = LinearLayoutManager(getContext())
        mAdapter = RechargeDetailsListAdapter(getRecyclerView())
        getRecyclerView().adapter = mAdapter
        getRecyclerView().itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { _, _, _ -> }
    }

    private fun initRefreshView() {
        getSmartRefreshLayout().setEnableLoadMore(true)
        getSmartRefreshLayout().setOnRefreshListener {
            mPage = 1
            // The list is emptied before the request, so page 1 is appended into an empty list
            // rather than after the old rows.
            mDataList!!.clear()
            onRechargeListAction()
        }
        getSmartRefreshLayout().setOnLoadMoreListener {
            // With pages 1 and 2 shown, this asks for page 3, the next batch of up to 30 rows.
            mPage += 1
            onRechargeListAction()
        }
    }

    private fun initTabLayout() {
        // Created before the tab listener is added, because every listener dereferences it with
        // !!.
        mDataList = ArrayList()
        getXTabLayout().setTabMode(1)
        getXTabLayout().setSelectedTabIndicatorHeight(0)
        getXTabLayout().addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) {
                mTabType = tab!!.position
                mPage = 1
                mDataList!!.clear()
                onRechargeListAction()
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {}
            override fun onTabReselected(tab: XTabLayout.Tab?) {}
        })
    }

    override fun initData() {
        // Labels depend on the "type" extra. Only a value of exactly 1 picks the recharge and
        // spend labels.
        if (getType() == null || getType() != 1) {
            getXTabLayout().addTab(getXTabLayout().newTab().setText("全部"))
            getXTabLayout().addTab(getXTabLayout().newTab().setText("收入"))
            getXTabLayout().addTab(getXTabLayout().newTab().setText("支出"))
        } else {
            getXTabLayout().addTab(getXTabLayout().newTab().setText("全部"))
            getXTabLayout().addTab(getXTabLayout().newTab().setText("充值"))
            getXTabLayout().addTab(getXTabLayout().newTab().setText("消费"))
        }
        // Moves the indicator to the second tab and back, so it is drawn on the first tab.
        getXTabLayout().setScrollPosition(1, 0f, true)
        getXTabLayout().setScrollPosition(0, 0f, true)
    }

    override fun initListener() {}

    private fun getType(): Int? {
        if (intent.extras == null) {
            return null
        }
        // getInt yields 0 when the key is missing, so extras without "type" give 0, not null.
        return intent.extras!!.getInt("type")
    }

    private fun onRechargeListAction() {
        var empty = ""
        showLoading(empty)
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["page"] = mPage.toString()
        if (mTabType != 0) {
            params["type"] = mTabType.toString()
        }
        params["num"] = "30"
        // When there are no extras, getType() is null and this sends the text "null".
        params["zh_type"] = getType().toString()
        val requestSeq = ++mRequestSeq
        onRequestAction(HttpUrls.PAY_RECHARGE_DETAILS_LIST_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {

            override fun onRequestSuccess(msg: String, response: String) {
                if (requestSeq != mRequestSeq) {
                    return
                }

                // The "data" field is parsed as a JSON array of RechargeResp. A null result from
                // Gson becomes an empty list.
                val json = JSONObject(response)
                val data = json.getString("data")
                var list = Gson().fromJson<List<RechargeResp>>(data, object : TypeToken<List<RechargeResp>>() {}.type)
                if (list == null) {
                    list = ArrayList()
                }
                // An empty page stops further load-more. A non-empty page re-enables it after an
                // earlier stop.
                if (list.size == 0) {
                    getSmartRefreshLayout().finishLoadMoreWithNoMoreData()
                } else {
                    getSmartRefreshLayout().resetNoMoreData()
                }
                mDataList!!.addAll(list)
                showList()
            }

            // Ends the loading dialog and both the refresh and load-more indicators, whichever
            // gesture started the request.
            override fun onRequestFinish() {
                hideLoading()
                getSmartRefreshLayout().finishRefresh()
                getSmartRefreshLayout().finishLoadMore()
            }

            override fun onRequestError(response: String) {
                // A failed page was not loaded, so the next load-more asks for it again.
                if (requestSeq == mRequestSeq && mPage > 1) {
                    mPage -= 1
                }
                // Redraws what is held. After a tab switch or refresh has cleared the list, a
                // failure shows the empty view.
                showList()
                showToast("明细加载失败")
            }
        })
    }

    /** Shows mDataList, or the empty view when it holds nothing. */
    private fun showList() {
        mAdapter!!.setData(mDataList!!)
        if (mDataList!!.size == 0) {
            getRecyclerView().visibility = View.GONE
            getEmptyView().visibility = View.VISIBLE
        } else {
            getRecyclerView().visibility = View.VISIBLE
            getEmptyView().visibility = View.GONE
        }
    }

    /**
     * Each call looks the view up again with findViewById, and every view getter below does the
     * same.
     */
    private fun getRecyclerView(): RecyclerView {
        return findViewById(R.id.recyclerView)
    }

    private fun getEmptyView(): View {
        return findViewById(R.id.recharge_empty)
    }

    private fun getXTabLayout(): XTabLayout {
        return findViewById(R.id.xTabLayout)
    }

    private fun getSmartRefreshLayout(): SmartRefreshLayout {
        return findViewById(R.id.smartRefreshLayout)
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

}
