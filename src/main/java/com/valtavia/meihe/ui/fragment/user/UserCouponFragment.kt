/*
 * Shows the user's coupons split into two tabs, with a toolbar action that opens the coupon
 * center. mType holds the selected tab as a 1-based type and is sent with every request. Tab
 * selection, pull-to-refresh and becoming visible all reload the whole list for that type, with no
 * page parameter. On success, a non-empty list is handed to the adapter together with the type,
 * while an empty one hides the list and shows an empty-state view. Each load ends by stopping the
 * refresh indicator and putting load-more into its no-more-data state.
 */
package com.valtavia.meihe.ui.fragment.user

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.CouponMineAdapter
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.CouponMineResp
import com.valtavia.meihe.ui.act.user.CouponListAct
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class UserCouponFragment : ProFragment() {

    var mAdapter: CouponMineAdapter? = null
    /**
     * Coupon type sent with each request: 1 for the first tab, 2 for the second.
     */
    var mType = 1

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_coupon
    }

    override fun initView() {
        setToolBarVisible(true)
        setTitle("我的优惠券")
        // initListener makes this right-hand toolbar text open CouponListAct.
        setRightTextView("领券中心")
        initTabLayout()
        initRefreshView()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = CouponMineAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { _, _, position ->
            val item = mAdapter!!.data[position] as CouponMineResp
        }
    }

    override fun initData() {

    }

    override fun initListener() {
        toolbarRight.setOnClickListener {
            onIntent(CouponListAct::class.java)
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Reloads with the current mType, so the selected tab carries over when the fragment
        // becomes visible again.
        onLoadCouponListAction()
    }

    private fun initTabLayout() {
        requireView().findViewById<XTabLayout>(R.id.xTabLayout).addTab(requireView().findViewById<XTabLayout>(R.id.xTabLayout).newTab().setText("未使用"))
        requireView().findViewById<XTabLayout>(R.id.xTabLayout).addTab(requireView().findViewById<XTabLayout>(R.id.xTabLayout).newTab().setText("已使用"))
        // Fixed mode keeps both tabs on screen without scrolling.
        requireView().findViewById<XTabLayout>(R.id.xTabLayout).tabMode = XTabLayout.MODE_FIXED
        requireView().findViewById<XTabLayout>(R.id.xTabLayout).addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // Tab positions map to coupon types starting at 1
                mType = tab!!.position + 1
                // For example, the second tab (position 1) requests type 2; the adapter keeps its
                // old rows until a non-empty response replaces them.
                onLoadCouponListAction()
            }

            override fun onTabReselected(tab: XTabLayout.Tab?) {}

            override fun onTabUnselected(tab: XTabLayout.Tab?) {}
        })
    }

    private fun initRefreshView() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            // Refresh re-requests the current type; the request carries no page, so the whole list
            // comes back in one response.
            onLoadCouponListAction()
        }
    }

    private fun onLoadCouponListAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = mType.toString()
        onRequestAction(HttpUrls.COUPON_MINE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val data = json.getString("data")
                var list = Gson().fromJson<List<CouponMineResp>>(data, object : TypeToken<List<CouponMineResp>>() {}.type)
                // A JSON null "data" makes Gson return null, so it is replaced with an empty list
                // before the size check.
                if (list == null) list = java.util.ArrayList()
                // An empty result only swaps visibility; the adapter's earlier rows are left in
                // place but hidden along with the refresh layout.
                if (list.size == 0) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility = View.GONE
                    requireView().findViewById<View>(R.id.coupon_mine_empty).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.coupon_mine_empty).visibility = View.GONE
                    // The type is set before setData, so it is already in place when the new rows
                    // are bound.
                    mAdapter!!.setBrandType(mType)
                    mAdapter!!.setData(list)
                }
            }

            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                // Every load ends in the no-more-data state, so the list is always shown as
                // complete once loading finishes.
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests started by this fragment are cancelled as it is destroyed.
        onCancelRequest()
    }

}
