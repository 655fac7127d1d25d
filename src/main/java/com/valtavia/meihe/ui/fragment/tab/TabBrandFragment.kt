/*
 * Shows a two-pane category screen, with a vertical brand list on the left and a three-column grid
 * on the right, both filled from one paged endpoint. Picking a brand sets mSelectBrand and reloads
 * page 1. With no selection, the response's "brand" array fills the grid and its "data" array
 * fills the brand list, headed by a synthetic entry with id -1. Refresh, load-more and grid
 * preload all call onLoadBrandAction with mPage adjusted. isAsync keeps the paging calls from
 * overlapping until the request's finish callback clears it.
 */
package com.valtavia.meihe.ui.fragment.tab

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopBrandAdapter
import com.valtavia.meihe.adapter.shop.ShopChildAdapter
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.ui.act.shop.ShopBrandHomeActNew
import com.valtavia.meihe.ui.act.shop.ShopListAct
import com.valtavia.meihe.ui.act.shop.ShopSearchAct
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import org.json.JSONObject

class TabBrandFragment : ProFragment() {

    /**
     * Left-hand brand list; it stays null until initBrandRecyclerView runs, and every use here
     * dereferences it with !!.
     */
    var mBrandAdapter: ShopBrandAdapter? = null
    var mChildAdapter: ShopChildAdapter? = null

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_home_tab_brand
    }

    /**
     * Both adapters are created here, so onVisibleToUser and the click and load handlers rely on
     * this having run first.
     */
    override fun initView() {
        setToolBarVisible(true)
        setTitle("分类")
        setBackBtnVisible(false)
        initBrandRecyclerView()
        initRefreshLayout()
        initChildRecyclerView()
    }


    override fun initData() {}

    override fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.search_layout).setOnClickListener {
            onIntent(ShopSearchAct::class.java)
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * Loads only once: if the brand list already has items, returning to the tab keeps the current
     * selection instead of resetting to page 1 of the hot view.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        if (mBrandAdapter!!.data.size > 0) return
        showLoading("")
        mPage = 1
        mSelectBrand = null
        onLoadBrandAction()
    }

    /**
     * Adapter position of the highlighted brand row; its start value 0 matches the synthetic id -1
     * entry that page 1 inserts first.
     */
    var mLastPosition = 0
    /**
     * Null means the hot view, where the request omits pid and the grid is read from the
     * response's "brand" array.
     */
    var mSelectBrand: BrandResp? = null

    private fun initBrandRecyclerView() {
        val manager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_brand).layoutManager = manager
        mBrandAdapter = ShopBrandAdapter(requireView().findViewById<RecyclerView>(R.id.rv_brand))
        requireView().findViewById<RecyclerView>(R.id.rv_brand).adapter = mBrandAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_brand).itemAnimator = DefaultItemAnimator()
        mBrandAdapter!!.setOnItemChildClickListener { group: ViewGroup, view: View, position: Int ->
            val item = mBrandAdapter!!.getItem(position)
            // Tapping the row that is already selected does nothing, so it neither reloads nor
            // loses its highlight.
            if (mLastPosition == position) return@setOnItemChildClickListener
            when (view.id) {
                R.id.itemLayout -> {
                    // The old row is cleared before the new one is set, so only the tapped row
                    // stays highlighted.
                    mBrandAdapter!!.data[mLastPosition].isSelect = false
                    mBrandAdapter!!.notifyItemChanged(mLastPosition)
                    item.isSelect = true
                    mBrandAdapter!!.notifyItemChanged(position)
                    mLastPosition = position
                    showLoading("")
                    // id -1 is the hot-brand entry placed at the top of the list
                    if (item.id == -1) {
                        requireView().findViewById<MediumTextView>(R.id.text_lable).text = "热门品牌"
                        mPage = 1
                        mSelectBrand = null
                        onLoadBrandAction()
                    } else {
                        requireView().findViewById<MediumTextView>(R.id.text_lable).text = item.title
                        mPage = 1
                        mSelectBrand = item
                        onLoadBrandAction()
                    }
                }
            }
        }
    }

    private fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // Refresh resets to page 1 without checking or setting isAsync, so it can overlap a paging
        // request.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            onLoadBrandAction()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // isAsync is cleared only in onRequestFinish, so this listener and the grid preload
            // hook cannot both advance mPage for the same pending page.
            if (isAsync) return@setOnLoadMoreListener
            isAsync = true
            mPage++
            onLoadBrandAction()
        }
    }

    fun initChildRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv_child).layoutManager = GridLayoutManager(context, 3)
        mChildAdapter = ShopChildAdapter(requireView().findViewById<RecyclerView>(R.id.rv_child))
        requireView().findViewById<RecyclerView>(R.id.rv_child).adapter = mChildAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_child).itemAnimator = DefaultItemAnimator()
        mChildAdapter!!.setOnItemChildClickListener { group: ViewGroup, view: View, i: Int ->
            val item = mChildAdapter!!.getItem(i)
            when (view.id) {
                R.id.itemLayout -> {
                    // What a grid tap opens depends on the brand row selected at tap time, read
                    // through mLastPosition.
                    val id = mBrandAdapter!!.getItem(mLastPosition).id
                    val bundle = Bundle()
                    // In the hot view the grid items are brands, so their id and title are passed
                    // as strings to the brand home screen.
                    if (id == -1) {
                        bundle.putString("brandId", item.id.toString())
                        bundle.putString("brandTitle", item.title)
                        onIntent(ShopBrandHomeActNew::class.java, bundle)
                    } else {
                        // Level-3 items pass their pid as oneTypeId and their own id as typeId,
                        // while other items pass their own id for both; e.g. level 3, id 42, pid 7
                        // gives oneTypeId 7 and typeId 42.
                        if (item.level == 3) {
                            bundle.putInt("oneTypeId", item.pid)
                        } else {
                            bundle.putInt("oneTypeId", item.id)
                        }
                        bundle.putString("brandTitle", item.title)
                        bundle.putInt("typeId", item.id)
                        onIntent(ShopListAct::class.java, bundle)
                    }
                }
            }
        }
        // With preloadItemCount 6 the grid asks for the next page through onPreload, under the
        // same isAsync guard as load-more.
        mChildAdapter!!.preloadItemCount = 6
        mChildAdapter!!.onPreload = {
            if (!isAsync) {
                isAsync = true
                mPage++
                onLoadBrandAction()
            }
        }
    }

    /**
     * 1-based page number sent to the server; it is reset to 1 on brand change, refresh and first
     * visibility.
     */
    var mPage = 1

    private fun onLoadBrandAction() {
        // Example: brand id 5 on page 2 sends pid=5, page=2, limit=30, while the hot view sends
        // only page and limit.
        val map: HashMap<String, String> = HashMap()
        if (mSelectBrand != null) {
            map["pid"] = mSelectBrand!!.id.toString()
        }
        map["page"] = mPage.toString()
        map["limit"] = "30"
        onRequestAction(HttpUrls.SHOP_PRODUCT_BRAND_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                // mSelectBrand is read when the response arrives, not when the request was sent,
                // so the response is parsed under whatever mode is current then.
                if (mSelectBrand == null) {
                    requireView().findViewById<MediumTextView>(R.id.text_lable).text = "热门品牌"
                    val childData = Gson().fromJson<List<BrandResp>>(jsonObject.optString("brand"), BrandChildListTypeToken().getType())
                    // Only page 1 rebuilds the brand list; later pages only append to the grid.
                    if (mPage == 1){
                        val data = Gson().fromJson<List<BrandResp>>(jsonObject.optString("data"),BrandListTypeToken().getType())
                        mBrandAdapter!!.setData(data)
                        // The synthetic id -1 entry is inserted already selected at position 0,
                        // and both click handlers test for id -1 to detect the hot view.
                        val brandResp = BrandResp()
                        brandResp.id = -1
                        brandResp.title = "品牌"
                        brandResp.isSelect = true
                        mBrandAdapter!!.addFirstItem(brandResp)
                        mChildAdapter!!.setData(childData)
                    }else{
                        mChildAdapter!!.addMoreData(childData)
                    }
                    // An empty page marks the list as exhausted, and a non-empty one re-enables
                    // load-more after an earlier exhaustion, such as when another brand is picked.
                    if (childData.isEmpty()){
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }else{
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).resetNoMoreData()
                    }
                } else {
                    // With a brand selected, the grid is read from "data" and the brand list is
                    // left as it is.
                    val data = Gson().fromJson<List<BrandResp>>(jsonObject.optString("data"),ChildListTypeToken().getType())
                    if (mPage == 1) {
                        mChildAdapter!!.setData(data)
                    } else {
                        mChildAdapter!!.addMoreData(data)
                    }
                    if (data.isEmpty()){
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }else{
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).resetNoMoreData()
                    }
                }
            }

            override fun onRequestError(response: String) {
                // Undoes the increment from load-more or preload so the same page is requested
                // again; e.g. a failed page 3 leaves mPage at 2, so the next load-more retries
                // page 3. Page 1 is never decremented.
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Clearing isAsync here re-opens load-more and preload, and both the refresh and
                // load-more indicators are ended whichever one started the request.
                isAsync = false
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

        })
    }

    /**
     * Starts true, so load-more and preload stay blocked until some request has reached its finish
     * callback.
     */
    var isAsync = true

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
