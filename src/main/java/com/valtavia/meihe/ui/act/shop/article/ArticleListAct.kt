/*
 * Lists articles by category, with tabs and paging. initData fetches the categories, and
 * onLoadCateDataAction stores them in mTabList behind a synthetic "全部内容" entry and turns them into
 * tabs. Selecting a tab stores the matching BrandResp in mSelectCate, resets mPage to 1 and, after
 * a short delay, calls loadArticleListAction. Each list response goes to setArticleList, which
 * either replaces or appends the adapter data depending on mPage. Refresh resets to page 1 and
 * load-more moves to the next page. Tapping a row opens ArticleDetailAct with that item's id.
 */
package com.valtavia.meihe.ui.act.shop.article

import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.article.ArticleListAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.act_article_list.*

import org.json.JSONObject

/**
 * 内容中心
 */
class ArticleListAct : ProAct() {
    
    /**
     * The page index starts at 1. Refresh and tab selection reset it to 1 and load-more increments
     * it. setArticleList checks for 1 to decide between replacing and appending.
     */
    var mPage = 1
    /**
     * Stays null until a tab is selected. loadArticleListAction treats null, or any id of 0 or
     * below, as no category filter.
     */
    var mSelectCate: BrandResp? = null
    /**
     * Indexes match tab positions, because setTabDataList adds one tab per entry in list order.
     */
    var mTabList: ArrayList<BrandResp>? = null
    
    private var mUserInfo: UserInfoResp? = null
    private lateinit var mArticleAdapter: ArticleListAdapter
    
    override fun init() {
        title = "示例品牌"
        initTabLayout()
        initRecyclerView()
        initRefreshView()
    }
    
    private fun initRefreshView() {
        // Load-more starts disabled, so only pull-to-refresh triggers loadArticleListAction until
        // it is enabled.
        smartRefreshLayout.setEnableLoadMore(false)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            loadArticleListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            mPage += 1
            loadArticleListAction()
        }
    }
    
    private fun initTabLayout() {
        mTabList = ArrayList()
        xTabLayout.setTabMode(XTabLayout.MODE_SCROLLABLE)
        xTabLayout.setxTabDisplayNum(7)
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // Clears any no-more-data state that setArticleList left for the previous
                // category, so the new category can page again.
                smartRefreshLayout.resetNoMoreData()
                val position = tab!!.position
                mSelectCate = mTabList!![position]
                showLoading("")
                mPage = 1
                // Each selection posts its own load, run 300 ms later on the main thread, with
                // mPage already reset to 1.
                Handler().postDelayed({
                    loadArticleListAction()
                }, 300)
            }
            
            override fun onTabUnselected(tab: XTabLayout.Tab?) {
            
            }
            
            override fun onTabReselected(tab: XTabLayout.Tab?) {
            
            }
        })
    }
    
    private fun initRecyclerView() {
        val spacing = Apps.dp2px(16f)
        val verSpacing = Apps.dp2px(10f)
        rvArticleView.addItemDecoration(LinearSpacingItemDecoration(spacing, spacing, verSpacing, verSpacing))
        rvArticleView.layoutManager = LinearLayoutManager(context)
        mArticleAdapter = ArticleListAdapter(rvArticleView)
        rvArticleView.adapter = mArticleAdapter
        rvArticleView.itemAnimator = DefaultItemAnimator()
        // Only clicks on itemLayout open the detail screen. The item's "id" is passed under
        // "articleId", the key ArticleDetailAct reads.
        mArticleAdapter.setOnItemChildClickListener { adapter, view, position ->
            var articleObj = mArticleAdapter.getItem(position)
            when (view.id) {
                R.id.itemLayout -> {
                    var bundle = Bundle()
                    bundle.putString("articleId", articleObj.optString("id"))
                    onIntent(ArticleDetailAct::class.java, bundle)
                }
            }
        }
    }
    
    override fun initData() {
        onLoadCateDataAction()
    }
    
    private fun onLoadCateDataAction() {
        val body = HashMap<String, String>()
        // uid is sent only when it is not -1, and token only when it is non-empty, so a logged-out
        // request carries neither.
        if (uId != -1) {
            body["uid"] = uId.toString()
        }
        if (token.isNotEmpty()) {
            body["token"] = token
        }
        onRequestAction(HttpUrls.SHOP_ARTICLE_CATE, HttpUrls.getRequestBody(body), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val respObj = JSONObject(response!!)
                val dataObj = respObj.getJSONObject("data")
                var dataJsonStr = dataObj.getString("items")
                // The "items" value is re-read as a JSON string and parsed by Gson into BrandResp
                // objects.
                val data: List<BrandResp> = Gson().fromJson(dataJsonStr, object : TypeToken<List<BrandResp>>() {}.type)
                mTabList!!.clear()
                // The synthetic entry always sits at position 0 with id -1. Selecting it gives a
                // cateId of -1, and the list request then omits "category".
                val allCate = BrandResp()
                allCate.setId(-1)
                allCate.setTitle("全部内容")
                mTabList!!.add(allCate)
                mTabList!!.addAll(data)
                setTabDataList(mTabList)
            }
            
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
            
            override fun onRequestError(response: String) {
            
            }
            
        })
    }
    
    private fun loadArticleListAction() {
        val body = HashMap<String, String>()
        // Worked example: no selection gives 0 and the "全部内容" tab gives -1, so neither sends a
        // category; a tab with id 5 sends "category"="5".
        val cateId = mSelectCate?.id ?: 0
        if (cateId > 0) {
            body["category"] = cateId.toString()
        }
        body["page"] = mPage.toString()
        // The page size is fixed at 20 items per request.
        body["limit"] = "20"
        onRequestAction(HttpUrls.SHOP_ARTICLE_LIST, HttpUrls.getRequestBody(body), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val respObj = JSONObject(response!!)
                val dataObj = respObj.getJSONObject("data")
                val itemsArr = dataObj.optJSONArray("items")
                val dataList = ArrayList<JSONObject>()
                for (i in 0 until itemsArr.length()) {
                    dataList.add(itemsArr.optJSONObject(i))
                }
                setArticleList(dataList)
            }
            
            override fun onRequestError(response: String) {
            
            }
            
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
            
        })
    }
    
    private fun setTabDataList(list: ArrayList<BrandResp>?) {
        if (list != null) {
            xTabLayout.removeAllTabs()
            for (m in list) {
                xTabLayout.addTab(xTabLayout.newTab().setText(m.title))
            }
            // Scrolling is posted so that it runs after the rebuilt tabs are laid out, returning
            // the strip to the first tab.
            xTabLayout.post { xTabLayout.scrollTo(0, 0) }
        }
    }
    
    private fun setArticleList(list: List<JSONObject>) {
        // An empty page ends paging. On page 1 the adapter is cleared and the empty view shown. On
        // a later page, such as page 3 returning no items, the rows already loaded stay visible.
        if (list.isEmpty()) {
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
            if (mPage == 1) {
                mArticleAdapter.clear()
                empty_layout.visibility = View.VISIBLE
            }
            return
        }
        empty_layout.visibility = View.GONE
        // Page 1 replaces the whole list, so a refresh or tab change drops the old rows; later
        // pages append to them.
        if (mPage == 1) {
            mArticleAdapter.data = list
        } else {
            mArticleAdapter.addMoreData(list)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancels any request still in flight so its callbacks do not touch views of the destroyed
        // screen.
        onCancelRequest()
    }
    
    override fun getLayoutId(): Int {
        return R.layout.act_article_list
    }
    
    override fun initListener() {
    
    }
    
}
