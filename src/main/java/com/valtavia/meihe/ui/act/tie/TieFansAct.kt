/*
 * Shows one user's follow or fan list, chosen by the "type" extra, for the user given by the
 * "userId" extra. The base class calls init to set the title and wire the views, then initData,
 * which loads the list. onLoadListAction posts the current user, the page user and the type, reads
 * data.list into PersonalResp items with Gson, and switches between the empty view and the list.
 * Tapping a row's status area sends a follow request through onFollowAction, which reloads the
 * whole list when it succeeds.
 */
package com.valtavia.meihe.ui.act.tie

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.tie.TabFansAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.PersonalResp
import java.util.HashMap
import kotlinx.android.synthetic.main.act_tie_fans.*
import org.json.JSONObject

//粉丝列表
class TieFansAct : ProAct() {

    var mAdapter: TabFansAdapter?=null

    override fun getLayoutId(): Int {
        return R.layout.act_tie_fans
    }

    override fun init() {
        // A type of 1 picks the first title; any other value, including the -1 default when the
        // extra is missing, picks the second.
        setTitle(if (getType() == 1) "关注" else "粉丝")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {

    }

    override fun initData() {
        onLoadListAction()
    }

    private fun initRefreshLayout(){
        smartRefreshLayout.setOnRefreshListener {
            onLoadListAction()
        }
        // Load-more ends at once because the list arrives in a single request with no paging.
        smartRefreshLayout.setOnLoadMoreListener {
            smartRefreshLayout.finishLoadMore()
        }
    }

    private fun initRecyclerView(){
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = TabFansAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // The position indexes the adapter's current data, so it stays valid only while that list
        // matches what is on screen.
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val resp = mAdapter!!.data[position]
            when (view.id) {
                R.id.itemLayout -> {
                    val bundle = Bundle()
                    bundle.putInt("userId",resp.id)
                    // Opens the tapped user's profile with their id, using request code 8888.
                    onIntentForResult(TiePersonalAct::class.java,bundle,8888)
                }
                // Sends follow type 1 with replyUid -1; that value is never sent, because
                // reply_uid is added only for types 2 and 4.
                R.id.status_layout -> onFollowAction(1,resp.id,-1)
            }
        }
    }

    private fun getType(): Int{
        val bundle = intent.extras
        // Falls back to -1 when there are no extras or the key is missing.
        return bundle?.getInt("type",-1) ?: -1
    }

    private fun getPageUserId():Int{
        val bundle = intent.extras
        return bundle?.getInt("userId",-1) ?: -1
    }

    private fun onLoadListAction(){
        showLoading("")
        val map = HashMap<String,String>()
        // m_uid is the signed-in user, while uid is the user whose list is shown.
        map["m_uid"] = getUId().toString()
        map["uid"] = getPageUserId().toString()
        map["type"] = getType().toString()
        onRequestAction(HttpUrls.PERSONAL_FANS_URL,HttpUrls.getRequestBody(map),object :IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                // JSONObject.getJSONObject and getString throw JSONException when "data" or "list"
                // is missing.
                val dataJsonObject = JSONObject(response)
                    .getJSONObject("data")
                val recommend = dataJsonObject.getString("list")
                var list = Gson().fromJson<MutableList<PersonalResp>>(
                    recommend,
                    object : TypeToken<MutableList<PersonalResp>>() {}.type
                )
                // Gson returns null for a JSON null, so a null result is treated as an empty list,
                // which shows the empty layout.
                if (list == null)list = arrayListOf()
                if (list.size == 0) {
                    emptyLayout.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
                else {
                    emptyLayout.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
                // Every load delivers the full list, so the footer is marked as having no more
                // data.
                smartRefreshLayout.finishLoadMoreWithNoMoreData()
                mAdapter!!.setData(list as MutableList<PersonalResp?>?)
            }

            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
            }

            override fun onRequestError(response: String) {

            }
        })
    }

    fun onFollowAction(type: Int,targetId: Int,replyUid: Int){
        showLoading("")
        val map = HashMap<String,String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = type.toString()
        map["target_id"] = targetId.toString()
        // Only types 2 and 4 carry a reply_uid.
        if (type == 2 || type == 4) {
            map["reply_uid"] = replyUid.toString()
        }
        onRequestAction(HttpUrls.FOLLOW_URL, HttpUrls.getRequestBody(map),object :IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // Reloads the list so each row's follow status comes from the server rather than
                // being changed locally.
                onLoadListAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {

            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
