/*
 * Shows a paged, searchable two-column grid of posts from category "-2" and opens a post's detail,
 * video or author screen when it is tapped. init wires the refresh layout, grid and search box,
 * and initData copies any "keywords" extra into the search box before loading page 1. Every load
 * goes through onLoadMeiHeTieListAction, which reads the current search text and mPage, so those
 * two values must be set before it is called. mRequestSeq lets callbacks drop responses that a
 * newer request has replaced. Screens opened with request code 8888 report deletions and like
 * changes back, and onActivityResult applies them to the adapter rows.
 */
package com.valtavia.meihe.ui.act.tie

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.tie.TabMeiHeAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.utils.VideoListDataHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class TieListAct : ProAct()
{
    /**
     * Page sent with the next request; the success handler replaces the list when it is 1 and
     * appends otherwise.
     */
    var mPage: Int = 1
    var mAdapter: TabMeiHeAdapter? = null
    /**
     * Counts requests; each callback compares its captured value with this field, so only the
     * newest request may change the list or page.
     */
    private var mRequestSeq: Int = 0

    override fun init()
    {
        initRefreshLayout()
        initRecyclerView()
        initSearchListener()
    }

    override fun initListener()
    {
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            finish()
        }

        // Smooth-scrolls to the top, then jumps to position 0 after 500 ms so the list still ends
        // at the top if the smooth scroll has not arrived by then.
        findViewById<ImageView>(R.id.img_return_top).setOnClickListener {
            findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
            findViewById<RecyclerView>(R.id.recyclerView).postDelayed(Runnable {
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            }, 500L)
        }
    }

    override fun initData()
    {
        // Putting the extra into the search box matters because the load reads its keywords from
        // the box, not from the intent.
        val keywords = getIntentKeywords()
        if (keywords.isNotEmpty())
        {
            findViewById<MediumEditView>(R.id.edit_search).setText(keywords)
        }

        mPage = 1
        onLoadMeiHeTieListAction()
    }

    private fun initRefreshLayout()
    {
        // A pull-to-refresh always restarts at page 1, which replaces the adapter data instead of
        // appending.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            onLoadMeiHeTieListAction()
        }

        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // mPage is raised before the request and is rolled back on error, so a failed page is
            // requested again on the next load-more.
            mPage++
            onLoadMeiHeTieListAction()
        }
    }

    private fun initRecyclerView()
    {
        findViewById<View>(R.id.tie_empty).setBackgroundColor(Color.parseColor("#F2F3F5"))

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false

        // Two vertical columns whose items may have different heights.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mAdapter = TabMeiHeAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // Each row is read as TieResp; invitation_type 2 opens the video screen and any other
        // value opens the detail screen. All three targets use request code 8888, so
        // onActivityResult handles their results the same way.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter!!.data[position] as TieResp
            when (view.id)
            {
                R.id.itemLayout,
                R.id.img_video_play ->
                {
                    // 通过 invitation_type 判断类型：2 为视频，其他为图文
                    if (item.invitation_type == 2)
                    {
                        // 视频类型，跳转到视频页面
                        VideoListDataHolder.setData(arrayListOf(item))
                        // The video screen gets a one-item list, starting at index 0, with the
                        // same category and page that this list uses.
                        VideoListDataHolder.currentPosition = 0
                        VideoListDataHolder.categoryId = "-2"
                        VideoListDataHolder.page = mPage
                        onIntentForResult(VideoScrollActivity::class.java, Bundle(), 8888)
                        overridePendingTransition(0, 0)
                    } else
                    {
                        // 图文类型，跳转到图文详情
                        val bundle = Bundle()
                        bundle.putInt("tieId", item.id)
                        onIntentForResult(TieDetailsAct::class.java, bundle, 8888)
                    }
                }
                // Tapping the avatar opens the author's page, passing the post's uid.
                R.id.ivHead ->
                {
                    val bundle = Bundle()
                    bundle.putInt("userId", item.uid)
                    onIntentForResult(TiePersonalAct::class.java, bundle, 8888)
                }
            }
        }
    }

    private fun initSearchListener()
    {
        // The cursor stays hidden until the box is tapped, and the search icon shows while the box
        // is empty.
        findViewById<ImageView>(R.id.img_search_icon).visibility = View.VISIBLE
        findViewById<MediumEditView>(R.id.edit_search).setCursorVisible(false)
        findViewById<MediumEditView>(R.id.edit_search).setOnClickListener { findViewById<MediumEditView>(R.id.edit_search).setCursorVisible(true) }

        findViewById<MediumEditView>(R.id.edit_search).addTextChangedListener(object : TextWatcher
                                                                              {
                                                                                  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
                                                                                  {
                                                                                  }

                                                                                  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
                                                                                  {
                                                                                  }

                                                                                  // Clearing the box, or leaving only spaces, reloads
                                                                                  // page 1 with no keyword. Typing text only hides the
                                                                                  // icon, and the search itself waits for the
                                                                                  // keyboard's search action.
                                                                                  override fun afterTextChanged(s: Editable)
                                                                                  {
                                                                                      if (getSearchKeyWords().isEmpty())
                                                                                      {
                                                                                          mPage = 1
                                                                                          onLoadMeiHeTieListAction()
                                                                                          findViewById<MediumEditView>(R.id.edit_search).setCursorVisible(false)
                                                                                          findViewById<ImageView>(R.id.img_search_icon).visibility = View.VISIBLE
                                                                                      } else
                                                                                      {
                                                                                          findViewById<ImageView>(R.id.img_search_icon).visibility = View.GONE
                                                                                      }
                                                                                  }
                                                                              })

        // DONE is consumed and only logged. SEARCH with non-blank text restarts at page 1, and
        // blank SEARCH is consumed with no load. Returning false for any other action leaves it to
        // the default handling.
        findViewById<MediumEditView>(R.id.edit_search).setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            when (actionId)
            {
                EditorInfo.IME_ACTION_DONE    ->
                {
                    HHLog.w("onEditorAction: IME_ACTION_DONE")
                    return@setOnEditorActionListener true
                }

                EditorInfo.IME_ACTION_SEARCH ->
                {
                    if (getSearchKeyWords().isNotEmpty())
                    {
                        mPage = 1
                        onLoadMeiHeTieListAction()
                    }

                    return@setOnEditorActionListener true
                }
            }

            return@setOnEditorActionListener false
        }
    }

    private fun getSearchKeyWords(): String
    {
        // The text is trimmed, so input made only of spaces counts as empty everywhere this is
        // used.
        return findViewById<MediumEditView>(R.id.edit_search).text.toString().trim()
    }

    fun getIntentKeywords(): String
    {
        // Returns "" when the intent has no extras or no "keywords" string.
        val bundle = intent.extras ?: return ""

        return bundle.getString("keywords", "")
    }

    private fun onLoadMeiHeTieListAction()
    {
        showLoading("")

        val jsonMap: MutableMap<String, String> = HashMap()
        // Fields are form values as strings; getRequestBody turns the map into the request body.
        jsonMap["uid"] = getUId().toString() //用户id
        jsonMap["token"] = getToken() //用户token
        // The category is fixed at "-2", the same value given to VideoListDataHolder.
        jsonMap["category_id"] = "-2" //分类ID
        val keywords = getSearchKeyWords()
        // Without keywords the "keywords" key is left out, and the list comes back unfiltered.
        if (keywords.isNotEmpty())
        {
            jsonMap["keywords"] = keywords //搜索关键字
        }
        jsonMap["page"] = mPage.toString() //当前页
        // The number is captured before sending, so a response from request 3 that arrives after
        // request 4 was sent fails the check below.
        val requestSeq = ++mRequestSeq

        onRequestAction(HttpUrls.TIE_LIST_URL, HttpUrls.getRequestBody(jsonMap), object : IRequestCallback
        {
            override fun onRequestSuccess(msg: String, response: String)
            {
                // A stale response returns at once and cannot overwrite newer results or change
                // the empty view.
                if (requestSeq != mRequestSeq) return
                val jsonObject = JSONObject(response)
                // "data.list" is read as a string and parsed with Gson into TieResp objects. A
                // null parse result becomes an empty list.
                val jArray = jsonObject.getJSONObject("data").getString("list")
                var mList: MutableList<TieResp>? = Gson().fromJson(jArray, object : TypeToken<List<TieResp>>()
                {}.type)

                if (mList == null) mList = ArrayList()

                // An empty page turns off further load-more, even on page 1.
                if (mList.size == 0)
                {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }

                // Page 1 replaces the rows, for example after a new search; page 3 appends to the
                // rows already loaded from pages 1 and 2.
                when (mPage)
                {
                    1    -> mAdapter!!.setData(mList)
                    else -> mAdapter!!.addMoreData(mList)
                }

                // The empty view depends on the adapter's total rows, so an empty later page keeps
                // the list visible.
                if (mAdapter!!.data.size == 0)
                {
                    findViewById<View>(R.id.tie_empty).visibility = View.VISIBLE
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility = View.GONE
                } else
                {
                    findViewById<View>(R.id.tie_empty).visibility = View.GONE
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility = View.VISIBLE
                }
            }

            // This callback does not check the sequence number, and it ends both the refresh and
            // load-more animations whichever one started the request.
            override fun onRequestFinish()
            {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: String)
            {
                // The page is only rolled back for the current request and never below 1, so a
                // failed first load stays at page 1.
                if (requestSeq == mRequestSeq && mPage > 1) mPage--
            }
        })
    }

    /**
     * Result 9999 removes the post whose tieId was returned, and 7777 copies the returned like
     * status and count into it. Only the first row with a matching id is changed, and a missing
     * int extra reads as 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // 详情页面删除作品后返回，更新列表
        if (requestCode == 8888 && resultCode == 9999)
        {
            data?.extras?.let { bundle ->
                val deletedTieId = bundle.getInt("tieId")
                for (i in 0 until mAdapter!!.data.size)
                {
                    val item = mAdapter!!.data[i] as TieResp
                    if (item.id == deletedTieId)
                    {
                        mAdapter!!.removeItem(i)
                        break
                    }
                }
            }
        }
        // 详情页面点赞后返回，更新列表
        else if (requestCode == 8888 && resultCode == 7777)
        {
            data?.extras?.let { bundle ->
                val likedTieId = bundle.getInt("tieId")
                val fabulousStatus = bundle.getInt("fabulous_status")
                val fabulousNum = bundle.getInt("fabulous_num")
                for (i in 0 until mAdapter!!.data.size)
                {
                    val item = mAdapter!!.data[i] as TieResp
                    if (item.id == likedTieId)
                    {
                        item.invitation_fabulous_status = fabulousStatus
                        item.invitation_fabulous_num = fabulousNum
                        // The row's fields are changed in place, so notifyItemChanged is needed to
                        // redraw just that cell.
                        mAdapter!!.notifyItemChanged(i)
                        break
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int
    {
        return R.layout.act_tie_list
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Pending requests are cancelled as the screen is destroyed.
        onCancelRequest()
    }
}
