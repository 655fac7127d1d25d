/*
 * Shows the coupons offered to the user and lets them claim one. The list is fetched on start and
 * on pull-to-refresh. When the response is empty, a placeholder view is shown instead of the list.
 * Tapping a child view in a row claims that row's coupon, and a successful claim reloads the whole
 * list so its state reflects the claim.
 */
package com.valtavia.meihe.ui.act.user

import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.CouponListAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.CouponResp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

class CouponListAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_coupon_list
    }

    override fun init() {
        setTitle("领券中心")
        initRefreshView()
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = CouponListAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        // Any child click in a row claims the coupon at that adapter position, using the id from
        // the adapter's current data.
        mAdapter!!.setOnItemChildClickListener { parent, view, position ->
            onReceiveCouponAction((mAdapter!!.data[position] as CouponResp).id)
        }
    }

    private fun initRefreshView() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            onLoadCouponListAction()
        }
    }

    override fun initListener() {

    }

    override fun initData() {
        onLoadCouponListAction()
    }

    /**
     * Created in init and dereferenced with !! in the request callbacks, so init must have run
     * before any load completes.
     */
    var mAdapter: CouponListAdapter? = null

    private fun onLoadCouponListAction() {
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = uId.toString()
        params["token"] = token
        onRequestAction(HttpUrls.COUPON_LIST_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObj = JSONObject(response)
                val dataObj = jsonObj.getString("data")
                // A null result from Gson, for example when "data" is JSON null, is turned into an
                // empty list. The screen then shows the empty placeholder instead of failing.
                var couponList: MutableList<CouponResp>? =
                    Gson().fromJson(dataObj, object : TypeToken<List<CouponResp?>?>() {}.type)
                couponList = couponList ?: ArrayList()
                if (couponList.size == 0) {
                    findViewById<View>(R.id.coupon_list_empty).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.coupon_list_empty).visibility = View.GONE
                }
                // Each load replaces the adapter's data entirely; items are not appended.
                mAdapter!!.setData(couponList)
            }

            override fun onRequestError(response: String) {

            }

            // This runs after both the initial load and a pull-to-refresh, so the refresh spinner
            // always stops once the request ends.
            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
            }
        })
    }

    private fun onReceiveCouponAction(couponId: Int) {
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = uId.toString()
        params["token"] = token
        params["coupon_id"] = couponId.toString()
        onRequestAction(HttpUrls.COUPON_RECEIVE_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The reload shows its own loading indicator and re-evaluates the empty
                // placeholder.
                onLoadCouponListAction()
            }

            // A failed claim leaves the list unchanged and does not reload it.
            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the onRequestAction calls above; onCancelRequest runs once the activity
        // is torn down.
        onCancelRequest()
    }
}
