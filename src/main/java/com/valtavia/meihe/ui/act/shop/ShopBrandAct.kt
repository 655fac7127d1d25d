/*
 * Shows a two-pane category screen: a vertical list of brands on the left and a three-column grid
 * of child items on the right. Both panes are filled page by page from the product-brand endpoint.
 * Tapping a left row resets paging and asks for either the top-level lists (no pid) or that row's
 * children (pid set). First load, pull-to-refresh, load-more and grid preload all go through
 * onLoadBrandAction, and its onRequestFinish clears the isAsync guard. Tapping a grid item opens a
 * brand home screen or a product list, depending on whether the synthetic first row is selected.
 */
package com.valtavia.meihe.ui.act.shop

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopBrandAdapter
import com.valtavia.meihe.adapter.shop.ShopChildAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class ShopBrandAct:ProAct() {
    /**
     * Index of the highlighted row in the left list. It starts at 0, which matches the synthetic
     * row that page 1 inserts at the front already selected.
     */
    var mLastPosition=0
    var mBrandAdapter: ShopBrandAdapter?=null
    var mChildAdapter: ShopChildAdapter?=null
    /**
     * Null means the top-level request with no pid; otherwise this row's id is sent as pid.
     */
    var mSelectBrand:BrandResp?=null
    /**
     * One-based page number. Paging increments it before the request, and onRequestError rolls it
     * back.
     */
    var mPage=1
    /**
     * True while a request is in flight, so pull-to-load-more and preload are ignored until it
     * finishes.
     */
    var isAsync=true
    /**
     * Set when a page comes back empty. Only the preload callback reads it; load-more relies on
     * the refresh layout's own no-more-data footer.
     */
    private var mNoMoreData=false
    override fun getLayoutId(): Int {
        return R.layout.fragment_home_tab_brand
    }

    override fun init() {
        setToolBarVisible(true)
        setTitle("分类")
        setBackBtnVisible(true)
        initBrandRecyclerView()
        initRefreshLayout()
        initChildRecyclerView()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.search_layout).setOnClickListener {
            onIntent(ShopSearchAct::class.java)
        }
    }

    override fun initData() {
        // If the left list already has rows, nothing is reloaded; otherwise paging and selection
        // are reset and the top-level lists are requested.
        if (mBrandAdapter!!.data.size>0){
            return
        }
        showLoading("")
        mPage=1
        mSelectBrand=null
        onLoadBrandAction()
    }

    private fun initBrandRecyclerView(){
        val manager=LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv_brand).layoutManager=manager
        mBrandAdapter= ShopBrandAdapter(findViewById<RecyclerView>(R.id.rv_brand))
        findViewById<RecyclerView>(R.id.rv_brand).adapter=mBrandAdapter
        findViewById<RecyclerView>(R.id.rv_brand).itemAnimator= DefaultItemAnimator()
        mBrandAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            var item=mBrandAdapter!!.getItem(position)
            // Tapping the row that is already selected does nothing, so no duplicate reload
            // starts.
            if (mLastPosition==position){
                return@setOnItemChildClickListener
            }
            when(view.id){
                R.id.itemLayout->{
                    // Clears the old highlight by data index, so mLastPosition must still be valid
                    // in the current list.
                    mBrandAdapter!!.data.get(mLastPosition).select=false
                    mBrandAdapter!!.notifyItemChanged(mLastPosition)
                    item.select=true
                    mBrandAdapter!!.notifyItemChanged(position)
                    mLastPosition=position
                    showLoading("")
                    // The row with id -1 is the synthetic first row, so the top-level lists are
                    // requested again instead of children.
                    if (item.id==-1){
                        findViewById<MediumTextView>(R.id.text_lable).text="热门品牌"
                        mPage=1
                        mSelectBrand=null
                        onLoadBrandAction()
                    }else{
                        findViewById<MediumTextView>(R.id.text_lable).text=item.title
                        mPage=1
                        mSelectBrand=item
                        onLoadBrandAction()
                    }
                }
            }
        }
    }



    private fun initRefreshLayout(){
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // Refresh resets only the page and keeps mSelectBrand, so the current selection is
        // reloaded.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage=1
            onLoadBrandAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // Skipped while a request is running, and on first open because isAsync starts true.
            if (!isAsync) {
                mPage++
                onLoadBrandAction()
            }
        }
    }

    fun initChildRecyclerView(){
        findViewById<RecyclerView>(R.id.rv_child).layoutManager= GridLayoutManager(context,3)
        mChildAdapter= ShopChildAdapter(findViewById<RecyclerView>(R.id.rv_child))
        findViewById<RecyclerView>(R.id.rv_child).adapter=mChildAdapter
        findViewById<RecyclerView>(R.id.rv_child).itemAnimator= DefaultItemAnimator()
        mChildAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            var item=mChildAdapter!!.getItem(position)
            when(view.id){
                R.id.itemLayout->{
                    // The selected left row decides the target: with id -1 the grid holds brands,
                    // so their id and title go as strings to the brand home screen.
                    val id1=mBrandAdapter!!.getItem(mLastPosition).id
                    val bundle = Bundle()
                    if (id1==-1){
                        bundle.putString("brandId", item.id.toString())
                        bundle.putString("brandTitle", item.title)
                        onIntent(ShopBrandHomeActNew::class.java,bundle)
                    }else{
                        // For a level-3 item its pid is sent as oneTypeId, otherwise its own id;
                        // typeId is always the item's id.
                        if (item.level==3){
                            bundle.putInt("oneTypeId", item.pid)
                        }else {
                            bundle.putInt("oneTypeId", item.id)
                        }
                        bundle.putString("brandTitle",item.title)
                        bundle.putInt("typeId",item.id)
                        onIntent(ShopListAct::class.java,bundle)
                    }


                }
            }
        }
        // Preload fires when the grid nears its last 6 items, and only if no request is running
        // and the last page was not empty.
        mChildAdapter!!.preloadItemCount = 6
        mChildAdapter!!.onPreload = {
            if (!isAsync && !mNoMoreData) {
                mPage++
                onLoadBrandAction()
            }
        }
    }

    private fun onLoadBrandAction(){
        val params: MutableMap<String, String> = HashMap()
        // Raised before sending so load-more and preload ignore further triggers until
        // onRequestFinish.
        isAsync=true

        if (mSelectBrand!=null) {
            params["pid"] = mSelectBrand!!.id.toString()
        }
        params["page"] = "$mPage"
        // Page size is fixed at 30 items.
        params["limit"] = "30"
        onRequestAction(HttpUrls.SHOP_PRODUCT_BRAND_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {

            override fun onRequestSuccess(msg: String, response: String) {
                var obj = JSONObject(response)
                // A top-level response has two arrays: "data" for the left list and "brand" for
                // the grid. Only page 1 rebuilds the left list.
                if (mSelectBrand==null){
                    findViewById<MediumTextView>(R.id.text_lable).text="热门品牌"
                    var data1=Gson().fromJson<List<BrandResp>>(
                        obj.optString("brand"),
                        object : TypeToken<List<BrandResp?>?>() {}.getType()
                    )
                    if (mPage==1){
                        var data=Gson().fromJson<List<BrandResp>>(
                            obj.optString("data"),
                            object : TypeToken<List<BrandResp?>?>() {}.getType()
                        )
                        mBrandAdapter!!.setData(data)
                        val resp=BrandResp()
                        resp.id=-1
                        resp.title="品牌"
                        resp.select=true
                        // Puts the synthetic row (id -1, selected) at index 0 after the server
                        // rows, so position 0 means "top-level brands".
                        mBrandAdapter!!.addFirstItem(resp)
                        mChildAdapter!!.setData(data1)
                    }else{
                        // Later pages only extend the grid; the left list keeps its rows and
                        // selection.
                        mChildAdapter!!.addMoreData(data1)
                    }
                    // An empty page ends paging. For example, if page 3 returns [], the footer
                    // shows no more data and preload stops; a non-empty page resets this.
                    mNoMoreData=data1.size==0
                    if (data1.size==0){
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }else{
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).resetNoMoreData()
                    }
                }else{
                    // A child response carries only "data", which fills the grid.
                    var data1=Gson().fromJson<List<BrandResp>>(
                        obj.optString("data"),
                        object : TypeToken<List<BrandResp?>?>() {}.getType()
                    )
                    if (mPage==1){
                        mChildAdapter!!.setData(data1)
                    }else{
                        mChildAdapter!!.addMoreData(data1)
                    }
                    mNoMoreData=data1.size==0
                    if (data1.size==0){
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }else{
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).resetNoMoreData()
                    }
                }

            }

            override fun onRequestError(msg: String) {
                // Undoes the increment from load-more or preload, so the next attempt asks for the
                // same page; page 1 is never lowered.
                if (mPage>1) {
                    mPage--
                }
            }

            override fun onRequestFinish() {
                // Clears the guard, then stops both the refresh and the load-more indicator,
                // whichever one started this request.
                isAsync=false
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels in-flight requests after the base class teardown.
        onCancelRequest()
    }
}
