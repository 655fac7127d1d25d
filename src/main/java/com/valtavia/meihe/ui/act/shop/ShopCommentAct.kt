/*
 * Shows a product's comments in a paged list, with pull-to-refresh and manual load-more. The
 * product id comes from the "pId" intent extra. mPage is the shared page counter: refresh resets
 * it to 1, load-more raises it before the request, and a failed request lowers it again. A first
 * page replaces the adapter data and toggles the empty view, while later pages are appended. Each
 * request asks for 100 items, and a shorter page ends loading.
 */
package com.valtavia.meihe.ui.act.shop

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopCommentAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.CommentResp
import com.valtavia.meihe.utils.recyclerview.LinearSpacingItemDecoration
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject
import android.view.View

class ShopCommentAct : ProAct() {

    /**
     * Page sent by the next request, starting at 1; the listeners change it before each call.
     */
    var mPage = 1
    var mAdapter: ShopCommentAdapter? = null

    /**
     * The success handler uses mAdapter!!, so initRecyclerView must have run before any load
     * result arrives.
     */
    override fun init() {
        setTitle("全部评论")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        onLoadCommentListAction()
    }

    override fun initListener() {

    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // With auto load-more off, the next page loads only when the user pulls up.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableAutoLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            onLoadCommentListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            mPage += 1
            onLoadCommentListAction()
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false

        val spacing = Apps.dp2px(10f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(LinearSpacingItemDecoration(0, 0, spacing, spacing))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ShopCommentAdapter(findViewById(R.id.recyclerView))

        //显示商品图片
        mAdapter!!.setIsShowImg(true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val commentInfo = mAdapter!!.data[position] as CommentResp
        }
    }

    private fun getPId(): Int {
        val data = intent.extras
        // Gives -1 when there are no extras or no "pId" key; onLoadCommentListAction treats -1 as
        // invalid.
        return data?.getInt("pId", -1) ?: -1
    }

    private fun onLoadCommentListAction() {
        // Checked on every load, refreshes included, so a missing id shows a toast and sends no
        // request.
        if (getPId() == -1) {
            showToast("商品id有误")
            return
        }

        // The loading dialog appears only for page 1; later pages use the refresh layout's
        // load-more indicator.
        if (mPage == 1)
            showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["product_id"] = "${getPId()}"
        map["page"] = "${mPage}"
        // Must match the 100 used in the last-page check below; otherwise full pages end loading
        // too early, or short pages keep it going.
        map["num"] = "100"
        onRequestAction(HttpUrls.SHOP_COMMENT_LIST_URL, HttpUrls.getRequestBody(map), object :
            IRequestCallback {

            override fun onRequestSuccess(msg: String, response: String) {
                val dataInfo = JSONObject(response).getJSONObject("data")
                // Parses data.list into comments; the ArrayList cast works because Gson builds an
                // ArrayList for a List type.
                val dataList = Gson().fromJson<List<CommentResp>>(
                    dataInfo.getString("list"),
                    object : TypeToken<List<CommentResp>>() {}.type
                ) as ArrayList<CommentResp>

                if (mPage == 1) {
                    if (dataList.size == 0) {
                        findViewById<View>(R.id.comment_empty).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        mAdapter!!.setData(ArrayList())
                    } else {
                        findViewById<View>(R.id.comment_empty).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        mAdapter!!.setData(dataList)
                    }

                    // Clears the no-more-data state after a first page, so load-more works again
                    // after a refresh of a list that had been exhausted.
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setNoMoreData(false)
                } else {
                    // An empty later page adds nothing, and the size check below then ends
                    // loading.
                    if (dataList.size > 0) {
                        mAdapter!!.addMoreData(dataList)
                    }
                }
                // A page with fewer than 100 items counts as the last one. For example, 7 items
                // ends loading, while exactly 100 keeps load-more enabled.
                if (dataList.size < 100) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                } else {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                }
            }

            override fun onRequestError(response: String) {
                // Steps the page back so the next load-more asks for the failed page again; page 1
                // stays at 1.
                if (mPage > 1) {
                    mPage -= 1
                }
                // Passing false tells the layout the load failed instead of succeeding.
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore(false)
            }

            override fun onRequestFinish() {
                // Closes the page-1 loading dialog and ends the pull-to-refresh animation after a
                // request finishes.
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()

            }
        })
    }

    override fun getLayoutId(): Int = R.layout.act_shop_comment
}
