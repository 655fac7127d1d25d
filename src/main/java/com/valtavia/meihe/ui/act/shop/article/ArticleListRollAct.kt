/*
 * Shows shop articles twice from one fetched list: as a horizontal strip of cards in a
 * RecyclerView and as full pages in a ViewPager2. initData reads an optional article id from the
 * intent extras and starts the first load. The request callback marks one item "checked" and
 * passes the list to setArticleList, which fills both adapters. Tapping a card or settling on a
 * page goes through changeArticleItem, which keeps the "checked" flags, mSelectArticle, the
 * strip's scroll position and the pager's current page in step. Pull-to-refresh resets mPage to 1
 * and reloads.
 */
package com.valtavia.meihe.ui.act.shop.article

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.article.ArticleDetailAdapter
import com.valtavia.meihe.adapter.shop.article.ArticleHorizontalAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.utils.recyclerview.LinearSpacingItemDecoration
import com.valtavia.meihe.widget.pagergrid.PagerGridLayoutManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import org.json.JSONObject

class ArticleListRollAct : ProAct(), PagerGridLayoutManager.PageListener {
    private lateinit var mArticleAdapter: ArticleHorizontalAdapter
    private lateinit var mArticleDetailAdapter: ArticleDetailAdapter
    private lateinit var viewPager: ViewPager2
    /**
     * Stays 0 when the intent carries no "article_id" extra, and 0 means the first item of the
     * list is selected.
     */
    var paramArticleId = 0
    var mCursorItems: ArrayList<View>? = null
    /**
     * 1-based page number sent as "page". Page 1 replaces both lists, while higher pages append to
     * the strip.
     */
    var mPage = 1
    var mLayoutManager: PagerGridLayoutManager? = null
    var mSelectArticle: JSONObject? = null
    override fun getLayoutId(): Int {
        return R.layout.act_article_list_roll
    }

    override fun initListener() {}

    override fun init() {
        title = "美禾"
        initRefreshView()
        initRecyclerView()
    }

    private fun initRefreshView() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        // Refresh restarts at page 1. onRequestFinish stops the refresh animation.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener { _ ->
            mPage = 1
            loadArticleListAction(false)
        }
        // The page number is incremented before the request, so loadArticleListAction sends the
        // next page.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener { loadMore ->
            mPage = mPage + 1
            loadArticleListAction(false)
        }
    }

    override fun initData() {
        // Extras are null when the activity is started without a Bundle, and paramArticleId then
        // keeps its default of 0.
        val args = getIntent().extras
        if (args != null) {
            paramArticleId = args.getInt("article_id")
        }
        // The dialog shown here is hidden in onRequestFinish, which runs after success and after
        // error.
        showLoading("")
        loadArticleListAction(true)
    }

    private fun initRecyclerView() {
        val spaceSize = Apps.dp2px(10f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(spaceSize, 0, 0, 0))
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false))
        mArticleAdapter = ArticleHorizontalAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mArticleAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        // This cast holds only because the LinearLayoutManager is set on the same RecyclerView
        // above it.
        val layoutManager = findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager
        // A card tap marks that card as selected, switches the pager to the same index and scrolls
        // the strip to it, so both views show the same article.
        mArticleAdapter.setOnItemChildClickListener { parent, view, position ->
            if (view.id == R.id.itemLayout) {
                changeArticleItem(position)
                viewPager.currentItem = position
                layoutManager.smoothScrollToPosition(findViewById<RecyclerView>(R.id.recyclerView), null, position)
                layoutManager.scrollToPosition(position)
            } else if (view.id == R.id.moreArticle) {
                onIntent(ArticleListAct::class.java, Bundle())
            }
        }
        mArticleDetailAdapter = ArticleDetailAdapter()
        viewPager = findViewById(R.id.viewPager)
        // Three pages on each side of the current one stay attached.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = mArticleDetailAdapter
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                enableSwipeAfterDelay()
            }

            // The strip is synced only once scrolling settles, using the page the pager came to
            // rest on, not each page it passes during a fling.
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    val currentItem = viewPager.currentItem
                    changeArticleItem(currentItem)
                    layoutManager.smoothScrollToPosition(findViewById<RecyclerView>(R.id.recyclerView), null, currentItem)
                    layoutManager.scrollToPosition(currentItem)
                }
            }
        })
    }

    /**
     * Guard flag that keeps overlapping page selections from posting more than one re-enable
     * callback.
     */
    private var isSwipeEnabled = true
    private val swipeDelay = 300L

    // Blocks paging input for a short moment after a page change
    private fun enableSwipeAfterDelay() {
        // While input is already locked, later calls return here. Only the first selection's
        // runnable re-enables input, swipeDelay (300 ms) after that first selection.
        if (!isSwipeEnabled) return
        isSwipeEnabled = false
        viewPager.isUserInputEnabled = false
        Handler(Looper.getMainLooper()).postDelayed({
            isSwipeEnabled = true
            viewPager.isUserInputEnabled = true
        }, swipeDelay)
    }

    /**
     * Clears "checked" on every item, then sets it on position and records that item as
     * mSelectArticle. For example, position 2 of 5 items leaves only index 2 checked.
     * notifyDataSetChanged rebinds all cards so the highlight moves.
     */
    fun changeArticleItem(position: Int) {
        for (i in 0 until mArticleAdapter.itemCount) {
            val item = mArticleAdapter.getItem(i)
            item.put("checked", false)
        }
        val item = mArticleAdapter.getItem(position)
        item.put("checked", true)
        mSelectArticle = item
        mArticleAdapter.notifyDataSetChanged()
    }

    /**
     * When the item is visible, scrolls by the distance between the item's centre and the
     * RecyclerView's centre. For example, top 400, item height 100 and view height 600 give
     * 400+50-300 = 150 px. Otherwise it smooth-scrolls to the position.
     */
    fun scrollToPosition(recyclerView: RecyclerView, position: Int) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (position in first..last) {
            val view = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
            if (view != null) {
                val top = view.top
                recyclerView.smoothScrollBy(0, top + view.height / 2 - recyclerView.height / 2)
            }
        } else {
            layoutManager.smoothScrollToPosition(recyclerView, RecyclerView.State(), position)
        }
    }

    /**
     * Requests 20 articles of page mPage with "recommend" set to "2".
     */
    private fun loadArticleListAction(showDialog: Boolean) {
        val params = HashMap<String, String>()
        params["page"] = mPage.toString()
        params["recommend"] = "2"
        params["limit"] = "20"
        onRequestAction(HttpUrls.SHOP_ARTICLE_LIST, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The response is parsed as an object holding data.items.
                val json = JSONObject(response!!)
                val data = json.getJSONObject("data")
                val items = data.optJSONArray("items")
                var selectIndex = 0
                val dataList: MutableList<JSONObject> = ArrayList()
                val length = items.length()
                for (i in 0 until length) {
                    val item = items.optJSONObject(i)
                    // With an article id, only the item whose "id" matches is checked, and its
                    // index becomes selectIndex. If no item matches, none is checked and
                    // selectIndex stays 0. Without an id, item 0 is checked.
                    if (paramArticleId > 0) {
                        if (paramArticleId == item.getInt("id")) {
                            item.put("checked", true)
                            mSelectArticle = item
                            selectIndex = i
                        } else {
                            item.put("checked", false)
                        }
                    } else {
                        if (i == 0) {
                            item.put("checked", true)
                            mSelectArticle = item
                        } else {
                            item.put("checked", false)
                        }
                    }
                    dataList.add(item)
                }
                setArticleList(dataList, selectIndex)
            }

            override fun onRequestError(response: String) {}
            // Ends the loading dialog and both refresh-layout animations, whatever the outcome.
            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }
        })
    }

    fun setArticleList(data: List<JSONObject>, selectIndex: Int) {
        // An empty page marks the list as having no more data. On page 1 it also empties the strip
        // and gives the pager an empty list.
        if (data.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
            if (mPage == 1) {
                mArticleAdapter.clear()
                mArticleDetailAdapter.setData(data)
            }
            return
        }
        if (mPage == 1) {
            mArticleAdapter.setData(data)
            mArticleDetailAdapter.setData(data)
            // With no article id, item 0 was already checked in the callback. With one, the
            // selection is reapplied through changeArticleItem and the pager is moved to it.
            if (paramArticleId > 0) {
                changeArticleItem(selectIndex)
                viewPager.currentItem = selectIndex
            }
        } else {
            // Later pages are appended to the strip, and the detail adapter is given only the
            // newly loaded page.
            mArticleAdapter.addMoreData(data)
            mArticleDetailAdapter.setData(data)
        }
    }

    override fun onPageSizeChanged(pageSize: Int) {}
    override fun onPageSelect(pageIndex: Int) {}
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
