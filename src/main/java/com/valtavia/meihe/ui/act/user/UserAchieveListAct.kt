/*
 * Shows the signed-in user's list of AchieveResp records with a total at the top. init sets the
 * title and wires pull-to-refresh and the list, and initData runs the first load. Each refresh
 * calls that same loader, which posts uid and token, writes the formatted total_price into the
 * header and hands the parsed list to the adapter. It switches to the empty view when no rows come
 * back, and open requests are cancelled in onDestroy.
 */
package com.valtavia.meihe.ui.act.user

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.UserAchieveAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.AchieveResp

import kotlinx.android.synthetic.main.act_user_achieve_list.*

import org.json.JSONObject

class UserAchieveListAct : ProAct() {

    private lateinit var mAdapter: UserAchieveAdapter

    override fun getLayoutId(): Int {
        return R.layout.act_user_achieve_list
    }

    override fun init() {
        title = "我的业绩"

        initRefreshView()
        initRecyclerView()
    }

    override fun initListener() {

    }

    private fun initRefreshView() {
        // Load-more is switched on, but every finished load calls finishLoadMoreWithNoMoreData,
        // because the request sends no paging field and the whole list arrives in one response.
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            onLoadAchieveListAction()
        }
    }

    private fun initRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        // mAdapter is lateinit and the success callback calls setData on it, so this assignment
        // has to happen before any response is handled.
        mAdapter = UserAchieveAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter.setOnItemChildClickListener { parent, view, position ->
            val resp = mAdapter.data[position]  as AchieveResp
        }
    }

    override fun initData() {
        onLoadAchieveListAction()
    }


    /**
     *  获取业绩列表
     */
    @SuppressLint("SetTextI18n")
    private fun onLoadAchieveListAction() {
        showLoading("")
        val infoMap: MutableMap<String, String> = hashMapOf()
        infoMap["uid"] = uId.toString()
        infoMap["token"] = token
        onRequestAction(
            HttpUrls.USER_ACHIEVE_LIST_URL,
            HttpUrls.getRequestBody(infoMap),
            object : IRequestCallback {
                override fun onRequestError(response: String) {

                }

                override fun onRequestSuccess(msg: String, response: String) {
                    // Expects data.total_price and data.list in the response; a missing key makes
                    // getJSONObject or getString throw JSONException.
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val totalPrice = jsonObject.getString("total_price")
                    text_total_price.text = stringToFormat(totalPrice)
                    // The list comes as a JSON string parsed through a TypeToken; Gson returns
                    // null for a literal null, which the check below turns into an empty list.
                    var beans = Gson().fromJson<ArrayList<AchieveResp>>(
                        jsonObject.getString("list"),
                        object : TypeToken<List<AchieveResp>>() {

                        }.type
                    )
                    if (beans == null) {
                        beans = arrayListOf()
                    }
                    mAdapter.setData(beans)
                    // With zero rows the grey empty view is shown and the list is set to GONE so
                    // it takes no space; otherwise the two are swapped back.
                    if (beans.size == 0) {
                        achieve_empty.visibility = View.VISIBLE
                        achieve_empty.setBackgroundColor(Color.parseColor("#F2F3F5"))
                        recyclerView.visibility = View.GONE
                    } else {
                        achieve_empty.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                // Clears the loading dialog and both refresh indicators that this load opened.
                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }

            }
        )
    }

    /**
     * Calls onCancelRequest after the base teardown, so requests opened through onRequestAction
     * are stopped when the screen closes.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }


}
