/*
 * Shows the signed-in user's collected products as a paged list with pull-to-refresh and
 * load-more, and lets the user open a product or remove it after confirming. Each load posts uid,
 * token and the current page to the collection endpoint. Page 1 replaces the adapter data and
 * later pages append to it. When the adapter ends up empty, the list is swapped for an empty-state
 * layout. mPage is the shared cursor: refresh and becoming visible reset it to 1, load-more
 * increments it, and a failed request rolls the increment back. Removal posts the product id to
 * the collect endpoint and, on success, drops the row at the tapped position.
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
import com.valtavia.meihe.adapter.user.CollectionAdapter
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.ProductResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class UserCollectionFragment : ProFragment() {

    /**
     * Created in initView; the !! uses in click and network callbacks rely on initView having run
     * first.
     */
    var mAdapter: CollectionAdapter? = null
    /**
     * Page sent with each list request; 1 means the response replaces the rows, higher values mean
     * it is appended.
     */
    var mPage = 1

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_collection
    }

    override fun initView() {
        setToolBarVisible(true)
        setTitle("我的收藏")
        initRefreshView()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = CollectionAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Child clicks are told apart by view id: the row layout opens the product details, and
        // the delete icon asks for confirmation first.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter!!.data[position]
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                // The details screen receives the product id under the key "pId".
                bundle.putInt("pId", item.id)
                onIntent(ShopDetailsNewAct::class.java, bundle)
            } else if (view.id == R.id.img_delete) {
                // Ask for confirmation before removing the product from the collection
                val dialog = TipsDialog(context) {
                    // Only the confirm button triggers removal; the callback ignores clicks on any
                    // other view of the dialog.
                    if (it.id == R.id.tv_confirm) onCollectAction(item.id, position)
                }
                dialog.show()
                dialog.setTipsTitle("提示")
                dialog.setTips("确定要取消关注该商品吗？")
            }
        }
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Every time the fragment becomes visible the list restarts from page 1, so coming back
        // from the details screen reloads it.
        mPage = 1
        onLoadCollectionListAction()
    }

    private fun initRefreshView() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            onLoadCollectionListAction()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // Moves to the next page; onRequestError undoes this if the request fails, e.g. a
            // failed page 3 leaves mPage at 2.
            mPage += 1
            onLoadCollectionListAction()
        }
    }

    private fun onLoadCollectionListAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["page"] = mPage.toString()
        onRequestAction(HttpUrls.SHOP_PRODUCT_COLLECTION_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val data = json.getString("data")
                var list = Gson().fromJson<List<ProductResp>>(data, object : TypeToken<List<ProductResp>>() {}.type)
                // A JSON null "data" makes Gson return null, so it is replaced with an empty list
                // before the size checks.
                if (list == null) list = java.util.ArrayList()
                // An empty page means there is nothing further, so load-more switches to its
                // no-more-data state, including when page 1 is empty.
                if (list.size == 0) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }
                if (mPage == 1) {
                    mAdapter!!.setData(list)
                } else {
                    mAdapter!!.addMoreData(list)
                }
                // Checks the adapter's total rather than this page, so an empty later page keeps
                // the rows already loaded visible.
                if (mAdapter!!.data.size == 0) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.collection_empty_layout).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.collection_empty_layout).visibility = View.GONE
                }
            }

            override fun onRequestError(response: String) {
                // Lets the next attempt request the same page again; page 1 is never decremented
                // below 1.
                if (mPage > 1) mPage -= 1
            }

            override fun onRequestFinish() {
                // One callback serves refresh, load-more and visibility loads, so both indicators
                // are stopped whichever one started the request.
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * position is captured when the delete dialog was opened and is used as-is to remove the row
     * once the server confirms.
     */
    fun onCollectAction(pId: Int, position: Int) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["return_id"] = pId.toString()
        onRequestAction(HttpUrls.SHOP_COLLECT_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                mAdapter!!.removeItem(position)
                // Repeats the empty-state switch from the list load, because removing the last row
                // leaves nothing to show.
                if (mAdapter!!.data.size == 0) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.collection_empty_layout).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.collection_empty_layout).visibility = View.GONE
                }
            }

            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    override fun onDestroy() {
        // Pending requests started by this fragment are cancelled as it is destroyed.
        super.onDestroy()
        onCancelRequest()
    }

}
