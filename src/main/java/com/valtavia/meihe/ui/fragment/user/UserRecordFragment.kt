/*
 * Shows the user's browsing records as a paged, pull-to-refresh list in which each record row
 * holds a child list of products. initData first shows any cached response stored under the list
 * URL, then resets mPage to 1 and requests page one. Refresh resets the page and load-more
 * increments it, and every response passes through setRecordList, which replaces the adapter data
 * on page one and appends on later pages. Tapping a child product opens its details. Deleting a
 * child asks for confirmation, calls the delete endpoint, and removes that child from its parent
 * row locally instead of reloading.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.RecordAdapter
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.http.resp.RecordResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.utils.cache.CacheUtils
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class UserRecordFragment : ProFragment() {

    /**
     * Page sent with every list request. On 1 the response replaces the list, and larger values
     * append to it; load-more raises it before requesting and a failed request steps it back.
     */
    var mPage = 1

    /**
     * Only set once initView creates it, and every later use dereferences it with !!.
     */
    var mAdapter: RecordAdapter? = null

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_collection
    }

    override fun initView() {
        setToolBarVisible(true)
        setTitle("我的足迹")
        initRefreshView()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        mAdapter = RecordAdapter(requireView().findViewById(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
            DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { _, _, _ ->

        }
        // Child callbacks carry the parent row position p and the child position c, so a delete
        // can reach the exact nested item.
        mAdapter!!.setOnChildItemClickListener(object : RecordAdapter.IChildItemListener {
            override fun onDetailsClick(info: ProductResp) {
                val bundle = Bundle()
                // The details screen receives the product id under the key pId.
                bundle.putInt("pId", info.id)
                onIntent(
                    ShopDetailsNewAct::class.java,
                    bundle
                )
            }

            override fun onDeleteClick(p: Int, c: Int, info: ProductResp) {
                // Only a click on the confirm view triggers the delete; any other view id falls
                // through the when and does nothing.
                val dialog = TipsDialog(context, TipsDialog.OnClick { view: View ->
                    when (view.id) {
                        R.id.tv_confirm -> {
                            onDeleteAction(p, c, info.id)
                        }
                    }
                })
                dialog.show()
                dialog.setTipsTitle("提示")
                dialog.setTips("确定要删除该记录吗？")
            }
        })
    }

    override fun initListener() {

    }

    override fun initData() {
        // The cache key is the list URL itself. A non-empty cached string is rendered at once, so
        // the loader appears only when nothing is cached. The page-1 request below runs either
        // way, and its response replaces the cached rows.
        val cache = CacheUtils.getString(HttpUrls.SHOP_PRODUCT_RECORD_URL)
        if (cache.isNotEmpty()) {
            setRecordList(cache)
        } else {
            showLoading("")
        }
        mPage = 1
        onLoadCollectionListAction()
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    private fun initRefreshView() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setEnableLoadMore(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener {
                // Resetting to 1 makes setRecordList replace the list instead of appending to it.
                mPage = 1
                onLoadCollectionListAction()
            }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener {
                // Advanced before the request; onRequestError undoes it if the request fails.
                mPage++
                onLoadCollectionListAction()
            }
    }

    private fun setRecordList(response: String) {
        // Expects a JSON object whose data field holds the record array. org.json throws if the
        // text is not an object or has no data key.
        val data = JSONObject(response).getString("data")
        var list: MutableList<RecordResp>? =
            Gson().fromJson(data, object : TypeToken<MutableList<RecordResp>>() {}.type)
        // Gson yields null for a JSON null or empty input, so an empty list keeps the branches
        // below uniform.
        if (list == null) {
            list = ArrayList()
        }
        // An empty page means nothing further to load, so load-more switches to its no-more-data
        // state.
        if (list.size == 0) {
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                .finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces, so a refresh after three loaded pages leaves only the new first page.
        // Any other page is appended.
        if (mPage == 1) {
            mAdapter!!.setData(list)
        } else {
            mAdapter!!.addMoreData(list)
        }
        // The empty check uses the adapter's total rows, not just this page, so an empty later
        // page keeps a non-empty list visible.
        if (mAdapter!!.data.size == 0) {
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                .visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.collection_empty_layout).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                .visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.collection_empty_layout).visibility =
                View.GONE
        }
    }

    private fun onLoadCollectionListAction() {
        val map = java.util.HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["page"] = mPage.toString()
        onRequestAction(
            HttpUrls.SHOP_PRODUCT_RECORD_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    setRecordList(response!!)
                }

                override fun onRequestFinish() {
                    // The same request serves both refresh and load-more, so both indicators are
                    // ended here along with the loader.
                    hideLoading()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishRefresh()
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishLoadMore()
                }

                override fun onRequestError(response: String) {
                    // Rolls back the load-more increment. If page 3 fails, mPage returns to 2, so
                    // the next load-more asks for page 3 again; page 1 is never lowered.
                    if (mPage > 1) mPage--
                }

            }
        )
    }

    /**
     * p is the parent row, c is the child index inside its son_list, and pId is sent as foot_id.
     */
    fun onDeleteAction(p: Int, c: Int, pId: Int) {
        showLoading("")
        val map = java.util.HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["foot_id"] = pId.toString()
        onRequestAction(
            HttpUrls.SHOP_PRODUCT_DEL_RECORD_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    // Removes the child from its parent's son_list and rebinds only that row, with
                    // no reload from the server.
                    mAdapter!!.data[p].son_list.removeAt(c)
                    mAdapter!!.notifyItemChanged(p)
                    // Same empty-state toggle as setRecordList, driven by the number of parent
                    // rows in the adapter.
                    if (mAdapter!!.data.size == 0) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                            .visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.collection_empty_layout).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                            .visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.collection_empty_layout).visibility =
                            View.GONE
                    }
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {

                }

            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callbacks above call requireView(), which throws once the view is gone, so
        // outstanding requests are cancelled here.
        onCancelRequest()
    }
}
