/*
 * Shows a paged list of the user's withdrawal records with pending and withdrawn totals above it.
 * mPage and mRecordList carry state across requests: refresh resets the page to 1 and clears the
 * list, load-more increments the page, and each successful response appends its rows to
 * mRecordList and hands the whole list to the adapter. initData must create mRecordList before any
 * refresh gesture, since the refresh and success paths dereference it. A failed load-more rolls
 * the page back so the next attempt asks for the same page.
 */
package com.valtavia.meihe.ui.act.user

import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.WalletWithdrawalRecordAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.WithdrawalRecordResp
import com.scwang.smart.refresh.layout.api.RefreshLayout
import kotlinx.android.synthetic.main.act_user_wallet_withdrawal_record.*
import org.json.JSONObject

/**
 * 提现记录
 */
class WalletWithdrawalRecordAct : ProAct() {

    var mAdapter: WalletWithdrawalRecordAdapter? = null
    /**
     * Page number sent to the server, starting at 1.
     */
    var mPage: Int = 1
    var mRecordList:ArrayList<WithdrawalRecordResp> ?= null

    override fun init() {
        setTitle("提现记录")
        initRefreshView()
        recyclerView.setHasFixedSize(true)
        recyclerView.setNestedScrollingEnabled(false)
        recyclerView.setFocusableInTouchMode(false)
        recyclerView.layoutManager =  LinearLayoutManager(getContext())
        mAdapter = WalletWithdrawalRecordAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val resp = mAdapter!!.getData()[position] as WithdrawalRecordResp
        }
    }

    private fun initRefreshView() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener { refreshLayout: RefreshLayout ->
            mPage = 1
            // Cleared before the request so the page-1 response replaces the old rows instead of
            // adding to them.
            mRecordList!!.clear()
            onLoadWithdrawalRecordAction()
        }
        // The page is incremented before the request; onRequestError undoes it if the request
        // fails.
        smartRefreshLayout.setOnLoadMoreListener { refreshLayout: RefreshLayout ->
            mPage++
            onLoadWithdrawalRecordAction()
        }
    }

    override fun initData() {
        // Created here, before the first load, because the callbacks assume a non-null list.
        mRecordList = ArrayList()
        onLoadWithdrawalRecordAction()
    }

    /**
     * 获取用户钱包提现记录
     */
    private fun onLoadWithdrawalRecordAction() {
        showLoading("")
        val maps: MutableMap<String, String> = HashMap()
        maps["uid"] = getUId().toString()
        maps["token"] = getToken()
        maps["page"] = mPage.toString()
        onRequestAction(HttpUrls.MEMBER_WITHDRAWAL_RECORD_URL,
            HttpUrls.getRequestBody(maps),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // Reads data.wxt_price, data.ytx_price and data.list; a missing key makes
                    // getJSONObject or getString throw.
                    val dataObj = JSONObject(response).getJSONObject("data")
                    // Both totals go through stringToFormat before being shown in the header text.
                    val preWithdrawal =  dataObj.getString("wxt_price")
                    val finishWithdrawal = dataObj.getString("ytx_price")
                    text_withdrawal_info.text =
                        "待提现 ￥${stringToFormat(preWithdrawal)}  已提现 ￥${stringToFormat(finishWithdrawal)}"

                    // 提现记录
                    val recordStr =  dataObj.getString("list")
                    val recordType = object : TypeToken<List<WithdrawalRecordResp>>() {}.type
                    // Gson returns null for an empty or "null" list string; that case is treated
                    // like an empty page below.
                    var list: List<WithdrawalRecordResp>? = Gson().fromJson(recordStr, recordType)

                    if (list == null) list = ArrayList()
                    // An empty page marks the end of paging, e.g. page 3 returning [] stops
                    // load-more, while any non-empty page re-enables it.
                    if (list.size == 0) {
                        smartRefreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        smartRefreshLayout.resetNoMoreData()
                    }

                    mRecordList!!.addAll(list!!)
                    // The adapter always gets the full accumulated list, not just this page.
                    mAdapter!!.setData(mRecordList)
                    // The empty state depends on the total, so an empty later page keeps the
                    // earlier rows visible.
                    if(mRecordList!!.size == 0) {
                        recyclerView.visibility = View.GONE
                        withdrawal_record_empty.visibility = View.VISIBLE
                    } else {
                        recyclerView.visibility = View.VISIBLE
                        withdrawal_record_empty.visibility = View.GONE
                    }
                }

                // Runs on both outcomes to stop the loading and both refresh indicators.
                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMore()
                }
                // Only pages above 1 roll back, e.g. a failed page 4 sets mPage to 3 so the next
                // load-more requests 4 again, while a failed first page stays at 1.
                override fun onRequestError(response: String) { if (mPage > 1) mPage-- }
            })
    }

    override fun initListener() {

    }




    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
    override fun getLayoutId(): Int {
        return R.layout.act_user_wallet_withdrawal_record
    }


}
