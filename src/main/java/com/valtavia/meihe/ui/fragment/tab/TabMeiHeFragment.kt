/*
 * Shows one category's posts as a paged, two-column staggered list, fetched from TIE_LIST_URL with
 * uid, token, category_id and page. Pull-to-refresh resets mPage to 1, while load-more and the
 * adapter's onPreload hook advance it. isAsync lets only one request run at a time, and
 * onRequestFinish clears it. Page 1 replaces the adapter data and later pages are appended.
 * Results from the detail and personal screens come back through onActivityResult to remove or
 * update a single item. A long press asks for storage permission and then offers to save the post
 * image.
 */
package com.valtavia.meihe.ui.fragment.tab

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.SPUtils
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.tie.TabMeiHeAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.ui.act.tie.TieDetailsAct
import com.valtavia.meihe.ui.act.tie.TiePersonalAct
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.valtavia.meihe.utils.helper.SaveImageHelper
import kotlinx.android.synthetic.main.fragment_home_tab_meihe.view.*
import org.json.JSONObject

class TabMeiHeFragment : ProFragment() {

    var mAdapter: TabMeiHeAdapter? = null
    /**
     * The same array is used both to check for the permission and to request it.
     */
    private val permissionsGroups = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

    var mPage: Int = 1
    /**
     * Starts true so load-more is ignored until the first request from initData reaches
     * onRequestFinish.
     */
    var isAsync: Boolean = true
    /**
     * Set when a page comes back empty; it stops onPreload from asking for further pages.
     */
    private var mNoMoreData = false
    var typeId: String = ""
    /**
     * Raw JSON text of the "list" field from the most recent response.
     */
    var tieData: String = ""

    override fun getRootLayoutResID(): Int = R.layout.fragment_home_tab_meihe

    override fun initListener() {}

    override fun initView() {
        val argument = arguments?.getString("typeId")
        // A missing or empty argument becomes "", which turns refresh and load-more into no-ops
        // that only close their indicators.
        typeId = if (argument.isNullOrEmpty()) "" else argument
        initRefreshLayout()
        initRecyclerView()

    }

    override fun initData() {
        onLoadMeiHeTieListAction()
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        super.onDenied(permissions, never)
        showToast("请求权限失败,图片无法存入图库")
    }

    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        super.onGranted(permissions, all)
        showToast("请求权限成功,请长按图片试试")
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()

    }

    fun returnTop() {
        view!!.recyclerView.smoothScrollToPosition(0)
        // The delayed scrollToPosition(0) after 500 ms puts the list at the top whatever position
        // the smooth scroll has reached.
        view!!.recyclerView.postDelayed(
            { view!!.recyclerView.scrollToPosition(0) }, 500
        )
    }


    /***
     * 初始化SmartRefreshLayout
     */
    private fun initRefreshLayout() {
        view!!.smartRefreshLayout.setOnRefreshListener {
            if (typeId.isEmpty()) {
                view!!.smartRefreshLayout.finishRefresh()
                return@setOnRefreshListener
            }
            mPage = 1
            onLoadMeiHeTieListAction()
        }

        view!!.smartRefreshLayout.setOnLoadMoreListener {
            if (typeId.isEmpty()) {
                view!!.smartRefreshLayout.finishLoadMore()
                return@setOnLoadMoreListener
            }
            // A request is already in flight, so no second page is requested; isAsync is set
            // before mPage++ so repeated triggers are ignored.
            if (isAsync) return@setOnLoadMoreListener
            isAsync = true
            mPage++
            onLoadMeiHeTieListAction()
        }
    }

    /***
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        view!!.tie_empty.setBackgroundColor(Color.parseColor("#F2F3F5"))
        // Two vertical columns whose items can differ in height.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        view!!.recyclerView.layoutManager = layoutManager
        mAdapter = TabMeiHeAdapter(view!!.recyclerView)
        view!!.recyclerView.adapter = mAdapter
        view!!.recyclerView.itemAnimator = DefaultItemAnimator()
        // The item body or the video icon opens the detail screen with tieId, and the avatar opens
        // the personal screen with userId. Both use request code 8888, which onActivityResult
        // checks.
        mAdapter?.setOnItemChildClickListener { _, view, position ->
            val resp = mAdapter!!.data[position] as TieResp
            if (view.id == R.id.itemLayout || view.id == R.id.img_video_play) {
                val bundle = Bundle()
                bundle.putInt("tieId", resp.id)
                onIntentForResult(TieDetailsAct::class.java, bundle, 8888)
            } else if (view.id == R.id.ivHead) {
                val bundle = Bundle()
                bundle.putInt("userId", resp.uid)
                onIntentForResult(TiePersonalAct::class.java, bundle, 8888)
            }
        }

        mAdapter?.setOnItemChildLongClickListener { _, _, position ->
            if (!isHasPermissions(permissionsGroups)) {
                hasRequestPermissions(permissionsGroups)
            } else {
                val data = mAdapter!!.data[position]
                val mDialog = TipsDialog(context, object : TipsDialog.OnClick {
                    override fun click(v: View) {
                        // The image is saved only when the dialog's confirm button is clicked.
                        if (v.id == R.id.tv_confirm) {
                            val imgUrl = (data as TieResp).icon_url
                            SaveImageHelper(context).savePic(imgUrl)
                        }

                    }

                })
                mDialog.show()
                mDialog.setTipsTitle("保存")
                mDialog.setTips("保存到相册")
            }
            true
        }

        // With preloadItemCount set to 6, the adapter calls onPreload, which loads the next page
        // under the same guards as load-more, plus mNoMoreData.
        mAdapter?.preloadItemCount = 6
        mAdapter?.onPreload = {
            if (!isAsync && !mNoMoreData && typeId.isNotEmpty()) {
                isAsync = true
                mPage++
                onLoadMeiHeTieListAction()
            }
        }


    }

    /***
     * 获取 美盒帖子数据
     */
    private fun onLoadMeiHeTieListAction() {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["category_id"] = typeId
        map["page"] = mPage.toString()

        onRequestAction(HttpUrls.TIE_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // Besides the list, the response carries an unread count, which is stored in
                // SPUtils and announced with a "refreshMsg" broadcast, and a show_type stored
                // app-wide, defaulting to 0.
                val data = JSONObject(response).optJSONObject("data")
                val msgNum = data.optInt("msg_num")
                SPUtils.put(Configs.BaseKey.UNREAD_NUM, msgNum)
                context!!.sendBroadcast(Intent("refreshMsg"))
                Apps.APP_SHOW_TYPE = data.optInt("show_type", 0)
                tieData = data.optString("list")
                // A null parse result becomes an empty list, so the code below never sees null.
                val dataList = Gson().fromJson<List<TieResp>>(tieData,
                    object : TypeToken<List<TieResp>>() {}.type) ?: arrayListOf()

                // For example, if page 3 returns [], mNoMoreData becomes true, the footer shows no
                // more data and addMoreData appends nothing. A later non-empty page 1 from refresh
                // sets the flag back to false.
                mNoMoreData = dataList.isEmpty()
                if (dataList.isEmpty()) {
                    view!!.smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }

                if (mPage == 1) {
                    mAdapter?.setData(dataList)
                } else {
                    mAdapter?.addMoreData(dataList)
                }

                // Checks the adapter's whole list rather than this page. The empty view replaces
                // the refresh layout only when nothing at all is loaded.
                if (mAdapter?.data?.size == 0) {
                    view!!.tie_empty.visibility = View.VISIBLE
                    view!!.smartRefreshLayout.visibility = View.GONE
                } else {
                    view!!.tie_empty.visibility = View.GONE
                    view!!.smartRefreshLayout.visibility = View.VISIBLE
                }

            }

            override fun onRequestError(response: String) {
                // Rolls the page back so the next load-more retries it. For example, a failed page
                // 3 returns mPage to 2, and the next trigger asks for 3 again. Page 1 is never
                // decremented.
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Clears the in-flight flag so load-more and onPreload can start again, and closes
                // both indicators.
                isAsync = false
                hideLoading()
                view!!.smartRefreshLayout.finishRefresh()
                view!!.smartRefreshLayout.finishLoadMore()
            }

        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 9999 reloads from page 1, with a loading dialog.
        if (requestCode == 9999) {
            showLoading("")
            mPage = 1
            onLoadMeiHeTieListAction()
        }

        // A detail screen opened with 8888 that returns 9999 removes the post whose id matches the
        // returned tieId.
        if (requestCode == 8888 && resultCode == 9999) {
            val bundle = data?.extras
            val tieId = bundle!!.getInt("tieId")
            for (ii in 0 until mAdapter?.data!!.size) {
                val item = mAdapter?.data!![ii] as TieResp
                if (item.id == tieId) {
                    mAdapter?.removeItem(ii)
                    // the list has shrunk, so the loop bounds are no longer valid
                    break
                }
            }
        }

        // Result 7777 copies the returned like status and count into the matching post and redraws
        // only that row.
        if (requestCode == 8888 && resultCode == 7777) {
            val bundle = data?.extras
            val tieId = bundle!!.getInt("tieId")
            val fabulousStatus = bundle.getInt("fabulous_status")
            val fabulousNum = bundle.getInt("fabulous_num")
            for (ii in 0 until mAdapter?.data!!.size) {
                val item = mAdapter?.data!![ii] as TieResp
                if (item.id == tieId) {
                    item.invitation_fabulous_status = fabulousStatus
                    item.invitation_fabulous_num = fabulousNum
                    mAdapter?.notifyItemChanged(ii)
                    break
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }


}
