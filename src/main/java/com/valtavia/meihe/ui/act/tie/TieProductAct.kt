/*
 * Lets the user pick a product from a paged, searchable list and returns the chosen ProductResp to
 * the calling screen. init wires the refresh layout, the list and the search box, and initData
 * loads the first page. Pull-to-refresh, load-more, a search submit and the action button all lead
 * to onLoadProductListAction, which posts uid, token, page and any trimmed keyword. mPage and
 * mProductList are shared state: a new query resets mPage to 1 and clears the list, and each
 * successful response appends its page.
 */
package com.valtavia.meihe.ui.act.tie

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.tie.TabProductAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.ProductResp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

/**
 * <p>Description: 帖子关联商品</p >
 */
class TieProductAct : ProAct() {

    /**
     * One-based page number sent to the server. Load-more raises it, any new query resets it to 1,
     * and a failed later page steps it back.
     */
    var mPage = 1
    var mAdapter: TabProductAdapter? = null
    /**
     * Rows accumulated across pages. It is created in initRecyclerView, so the !! uses below
     * assume that method has already run.
     */
    var mProductList: ArrayList<ProductResp>? = null

    override fun getLayoutId(): Int {
        return R.layout.act_tie_product_list
    }

    override fun init() {
        setTitle("选择商品")
        initRefreshLayout()
        initRecyclerView()
        initSearchListener()
    }

    override fun initData() {
        onLoadProductListAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            // The list is cleared before reloading, otherwise the fresh page 1 would be appended
            // after the old rows.
            mPage = 1
            mProductList!!.clear()
            onLoadProductListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request. onRequestError steps it back for pages
            // above 1, so a failed page 3 leaves mPage at 2 and the next load-more asks for 3
            // again.
            mPage++
            onLoadProductListAction()
        }
    }

    private fun initRecyclerView() {
        mProductList = ArrayList()
        findViewById<View>(R.id.product_empty).setBackgroundColor(Color.parseColor("#f2f3f5"))
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = TabProductAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Return the tapped product to the caller
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val productResp = mAdapter!!.getData()[position]
            val mBundle = Bundle()
            // The caller reads the product as a Serializable under "selectProduct" and must check
            // for result code 9999.
            mBundle.putSerializable("selectProduct", productResp)
            intent.putExtras(mBundle)
            setResult(9999, intent)
            finish()
        }
    }

    private fun initSearchListener() {
        findViewById<ImageView>(R.id.img_search_icon).visibility = View.VISIBLE
        // The cursor stays hidden until the field is tapped.
        findViewById<MediumEditView>(R.id.edit_search).isCursorVisible = false
        findViewById<MediumEditView>(R.id.edit_search).setOnClickListener {
            findViewById<MediumEditView>(R.id.edit_search).isCursorVisible = true
        }
        findViewById<MediumEditView>(R.id.edit_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Typing alone never searches; only an emptied box triggers a request. It then
                // reloads the unfiltered list from page 1 and restores the idle state: hidden
                // cursor, visible icon and the "搜索" label.
                if (getSearchKeywords().isEmpty()) {
                    mProductList!!.clear()
                    mPage = 1
                    onLoadProductListAction()
                    findViewById<MediumEditView>(R.id.edit_search).isCursorVisible = false
                    findViewById<ImageView>(R.id.img_search_icon).visibility = View.VISIBLE
                    findViewById<MediumTextView>(R.id.text_action).text = "搜索"
                } else {
                    findViewById<ImageView>(R.id.img_search_icon).visibility = View.GONE
                }
            }
        })
        findViewById<MediumEditView>(R.id.edit_search).setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            when (actionId) {
                // Returning true consumes the Done action, so no default handling runs.
                EditorInfo.IME_ACTION_DONE -> {
                    HHLog.w("onEditorAction: IME_ACTION_DONE")
                    return@setOnEditorActionListener true
                }
                EditorInfo.IME_ACTION_SEARCH -> {
                    HHLog.w("开始搜索：" + getSearchKeywords())
                    // An empty submit does nothing but is still consumed. A non-empty one starts a
                    // page-1 query and switches the button to "取消", so the next tap clears the
                    // box.
                    if (getSearchKeywords().isNotEmpty()) {
                        mProductList!!.clear()
                        mPage = 1
                        onLoadProductListAction()
                        findViewById<MediumTextView>(R.id.text_action).text = "取消"
                    }
                    return@setOnEditorActionListener true
                }
            }
            // Any other IME action returns false and is left to the system.
            false
        }
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_action).setOnClickListener {
            // The button toggles. On "取消" it clears the text, and the text watcher then reloads
            // the unfiltered list. Otherwise it runs a page-1 query with the current keyword, even
            // an empty one, and switches to "取消".
            if (findViewById<MediumTextView>(R.id.text_action).text.equals("取消")) {
                findViewById<MediumEditView>(R.id.edit_search).setText("")
            } else {
                mPage = 1
                mProductList!!.clear()
                onLoadProductListAction()
                findViewById<MediumTextView>(R.id.text_action).text = "取消"
            }
        }
    }

    /**
     * Because the text is trimmed, input of only spaces counts as empty.
     */
    private fun getSearchKeywords(): String = findViewById<MediumEditView>(R.id.edit_search).text.toString().trim()

    private fun onLoadProductListAction() {
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = this.getUId().toString()
        params["token"] = getToken()
        params["page"] = mPage.toString()
        val keywords = getSearchKeywords()
        // With no keyword the parameter is omitted entirely, giving an unfiltered listing.
        if (keywords.isNotEmpty()) {
            params["keywords"] = keywords
        }
        onRequestAction(HttpUrls.SHOP_PRODUCT_LIST_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val dataJson = JSONObject(response).getJSONObject("data")
                // Parses data.product_list into a list. A null parse result is replaced by an
                // empty list, so the code below never sees null.
                var list = Gson().fromJson<List<ProductResp>>(dataJson.getString("product_list"), object : TypeToken<List<ProductResp>>() {}.type)
                if (list == null) {
                    list = ArrayList()
                }
                // An empty page tells the refresh layout that there is no more data to load.
                if (list.size == 0) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }
                // Results are appended: a page 1 of 10 items followed by a page 2 of 10 gives 20
                // rows. The current keyword is passed to the adapter along with the data.
                mProductList!!.addAll(list)
                mAdapter!!.setKeyWord(getSearchKeywords())
                mAdapter!!.setData(mProductList)
                // The empty view depends on the accumulated list, not on this page. An empty page
                // 3 keeps the existing rows visible, while a search with no hits on page 1 shows
                // the empty view.
                if (mProductList!!.size == 0) {
                    findViewById<View>(R.id.product_empty).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.product_empty).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }
            }

            override fun onRequestError(response: String) {
                // A failed later page is requested again on the next load-more.
                if (mPage > 1) {
                    mPage--
                }
            }
            override fun onRequestFinish() {
                // Stops the loading dialog and both refresh-layout animations, so the next pull or
                // load-more can start.
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }
        })
    }

}
