/*
 * Lists the user's drafts in a two-column staggered grid, with pull-to-refresh and paging. Every
 * load goes through onLoadTieListAction, which only appends the returned page to mTieList, so each
 * path that starts over clears the list and sets mPage to 1 first. Tapping a card opens
 * TieDraftsReleaseAct for result. Tapping a card's delete button asks for confirmation, then
 * deletes the draft on the server and removes the card at the stored click position.
 */
package com.valtavia.meihe.ui.act.tie

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.gson.Gson
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.tie.TabMeiHeAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.utils.dialog.TipsDialog

import kotlinx.android.synthetic.main.act_tie_drafts.*

import org.json.JSONObject

class TieDraftsAct : ProAct() {

    /**
     * Page number sent with the next list request: starts at 1, goes up by one on each load-more,
     * and steps back after a failed request so the same page is asked for again.
     */
    var mPage = 1
    /**
     * Holds every page loaded so far; each success appends to it and passes the whole list to the
     * adapter, so it must be cleared before reloading from page 1.
     */
    var mTieList: ArrayList<TieResp>? = null

    var mAdapter: TabMeiHeAdapter? = null
    /**
     * Adapter position of the last clicked card, read later by the delete success callback to know
     * which card to remove.
     */
    var mSelectPosition = -1

    override fun getLayoutId(): Int = R.layout.act_tie_drafts

    override fun init() {

        setTitle("草稿箱")
        initRefreshLayout()
        initRecyclerView()

    }

    override fun initData() {

        mTieList = ArrayList()
        mPage = 1
        onLoadTieListAction()

    }

    override fun initListener() {

    }

    private fun initRefreshLayout() {

        // Pull-to-refresh starts over from page 1 with an emptied list, because the load callback
        // only appends.
        smartRefreshLayout.setOnRefreshListener { smartRefreshLayout ->

            mTieList!!.clear()
            mPage = 1

            onLoadTieListAction()

        }

        // Load-more asks for the next page: after pages 1 and 2 are loaded the request carries
        // page 3, and its rows go after the existing ones.
        smartRefreshLayout.setOnLoadMoreListener { smartRefreshLayout ->

            mPage += 1

            onLoadTieListAction()

        }

    }

    private fun initRecyclerView() {

        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        // Two columns laid out vertically, so cards of unequal height stagger instead of lining up
        // in rows.
        recyclerView.layoutManager =
                StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mAdapter = TabMeiHeAdapter(recyclerView)
        mAdapter!!.isShowDeleteButton(true)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Card taps and delete taps both arrive here; the position is stored first because
        // deletion finishes later in an asynchronous callback.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->

            var resp = mAdapter!!.data[position] as TieResp
            mSelectPosition = position

            if (view.id == R.id.itemLayout) {

                var bundle = Bundle()
                bundle.putInt("tieId", resp.getId())
                // Request code 8888 is matched in onActivityResult, which reloads the list from
                // page 1.
                onIntentForResult(TieDraftsReleaseAct::class.java, bundle, 8888)

            } else if (view.id == R.id.img_delete) {

                onDeleteAction(resp.getId())

            }

        }

    }

    /**
     * 删除帖子
     */
    fun onDeleteAction(tieId: Int) {

        // Deletion runs only when the dialog's confirm button is clicked; any other click does
        // nothing here.
        TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {

                if (view!!.id == R.id.tv_confirm) {

                    onDeleteTieAction(tieId)

                }

            }
        }).apply {
            show()
            setTips("确定要删除该条帖子吗？")
        }

    }

    private fun onLoadTieListAction() {

        showLoading("")

        var map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // Sent unchanged with every page request, together with the user's uid and token.
        map["category_id"] = "-3"
        map["page"] = mPage.toString()

        onRequestAction(
                HttpUrls.TIE_LIST_URL,
                HttpUrls.getRequestBody(map),
                object : IRequestCallback {
                    override fun onRequestSuccess(msg: String, response: String) {

                        // getJSONObject throws a JSONException if the reply has no data object, so
                        // a malformed reply stops before the list is touched.
                        var data = JSONObject(response).getJSONObject("data")
                        var list_str = data.getString("list")

                        var gson = Gson()

                        // TieListType supplies the generic List<TieResp> type that Gson needs; a
                        // JSON null list parses to null and falls back to an empty list.
                        var tie_list =
                                gson.fromJson<List<TieResp>>(list_str, TieListType().type) ?: ArrayList()

                        // An empty page marks the end of the data in the refresh layout.
                        if (tie_list.size == 0) {

                            smartRefreshLayout.finishLoadMoreWithNoMoreData()

                        }

                        mTieList!!.addAll(tie_list)

                        mAdapter!!.setData(mTieList)

                        // Visibility is decided on the whole accumulated list, not on this page,
                        // so an empty later page keeps the grid shown.
                        if (mTieList!!.size == 0) {

                            emptyLayout.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE

                        } else {

                            emptyLayout.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE

                        }


                    }

                    // Closes the loading dialog and stops whichever refresh or load-more indicator
                    // is running.
                    override fun onRequestFinish() {

                        hideLoading()
                        smartRefreshLayout.finishRefresh()
                        smartRefreshLayout.finishLoadMore()

                    }

                    override fun onRequestError(response: String) {

                        // Undoes the load-more step: a failed page 3 sets mPage back to 2, so the
                        // next load-more requests page 3 again. Page 1 is left unchanged.
                        if (mPage > 1) mPage -= 1

                    }

                })

    }

    /**
     * 删除帖子
     */
    private fun onDeleteTieAction(tieId: Int) {

        showLoading("")

        var map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["id"] = tieId.toString()

        onRequestAction(
                HttpUrls.TIE_DELETE_URL,
                HttpUrls.getRequestBody(map),
                object : IRequestCallback {
                    override fun onRequestSuccess(msg: String, response: String) {

                        showToast(msg)
                        // Removes the card at the position saved when its delete button was
                        // clicked, without reloading the list.
                        mAdapter!!.removeItem(mSelectPosition)

                    }

                    override fun onRequestFinish() {

                        hideLoading()

                    }

                    override fun onRequestError(response: String) {

                    }

                })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code is not checked, so coming back from the editor reloads from page 1
        // whether the draft was published, deleted or left unchanged.
        if (requestCode == 8888) {

            mTieList!!.clear()
            mPage = 1
            onLoadTieListAction()

        }

    }

    override fun onDestroy() {
        super.onDestroy()

        onCancelRequest()

    }

}
