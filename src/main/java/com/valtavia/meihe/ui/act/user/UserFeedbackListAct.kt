/*
 * Shows the signed-in user's feedback list. The data is fetched once when the screen opens and
 * again on each pull-to-refresh. The same request path fills the adapter and then shows either the
 * list or the empty view. Every finished request, whether it succeeds or fails, hides the loading
 * indicator and closes both the refresh and load-more states. Any request still in flight is
 * cancelled when the screen is destroyed.
 */
package com.valtavia.meihe.ui.act.user

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.UserFeedbackAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.FeedbackResp
import kotlinx.android.synthetic.main.act_user_feedback_list.*
import org.json.JSONObject

/**
 * des：反馈列表
 */
class UserFeedbackListAct : ProAct() {

	/**
	 * Created in initRecyclerView, which init runs; it is then read by the request callback, so
	 * the list must be set up before the first load.
	 */
	private var mAdapter: UserFeedbackAdapter? = null

	override fun getLayoutId(): Int {
		return R.layout.act_user_feedback_list
	}

	override fun init() {
		setTitle("我的反馈")
		initRefreshView()
		initRecyclerView()
	}

	private fun initRefreshView() {
		// Load-more is turned on, but no load-more listener is set, and onRequestFinish marks the
		// footer as having no more data each time.
		smartRefreshLayout.setEnableLoadMore(true)
		smartRefreshLayout.setOnRefreshListener {
			onLoadFeedbackListAction()
		}
	}

	private fun initRecyclerView() {
		recyclerView.setHasFixedSize(true)
		recyclerView.isNestedScrollingEnabled = false
		recyclerView.isFocusableInTouchMode = false
		recyclerView.layoutManager = LinearLayoutManager(getContext())
		mAdapter = UserFeedbackAdapter(recyclerView)
		recyclerView.adapter = mAdapter
		recyclerView.itemAnimator = DefaultItemAnimator()
		mAdapter!!.setOnItemChildClickListener { _, _, position ->
			val data = mAdapter!!.data[position]
		}
	}

	override fun initListener() {

	}

	override fun initData() {
		onLoadFeedbackListAction()
	}

	private fun onLoadFeedbackListAction() {
		showLoading("")
		// Only uid and token are sent, with no page value, so each response replaces the whole
		// list.
		val map = HashMap<String, String>()
		map["uid"] = getUId().toString()
		map["token"] = getToken()
		onRequestAction(HttpUrls.USER_FRRDBACK_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
			override fun onRequestSuccess(msg: String, response: String) {
				val json = JSONObject(response)
				val data = json.getString("data")
				val list = Gson().fromJson<ArrayList<FeedbackResp>>(data, object : TypeToken<List<FeedbackResp>>() {}.type)
				// If Gson yields null, for example when "data" holds JSON null, an empty list is
				// used so that the empty view is shown.
				val dataList = list ?: ArrayList()
				mAdapter!!.setData(dataList)

				// With zero items, the empty view gets a grey background and the RecyclerView is
				// hidden; otherwise the reverse is shown.
				if (dataList.size == 0) {
					feedback_empty.visibility = View.VISIBLE
					feedback_empty.setBackgroundColor(Color.parseColor("#F2F3F5"))
					recyclerView.visibility = View.GONE
				} else {
					feedback_empty.visibility = View.GONE
					recyclerView.visibility = View.VISIBLE
				}

			}

			override fun onRequestError(response: String) {

			}

			override fun onRequestFinish() {
				hideLoading()
				smartRefreshLayout.finishRefresh()
				// The request has no paging, so the footer is always put into its no-more-data
				// state once a load ends.
				smartRefreshLayout.finishLoadMoreWithNoMoreData()
			}
		})
	}

	override fun onDestroy() {
		super.onDestroy()
		onCancelRequest()
	}
}
