/*
 * Shows one post, identified by the "tieId" extra, and handles likes, follows, comments and
 * deletion for it. Each load replaces tieDetails: image posts (invitation_type 1) are shown in a
 * TieDetailsImageFragment hosted here, and any other type is handed to VideoScrollActivity through
 * the shared VideoListDataHolder. Every request sends a uid/token map, then either changes
 * tieDetails in place and pushes it to the fragment or reloads the details. The caller gets back
 * result 7777 with like state on back, 9999 after deletion, or whatever the video scroller
 * returned, passed through unchanged.
 */
package com.valtavia.meihe.ui.act.tie

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.base.BaseFragment
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.CommentAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.callback.TieDetailsListener
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.ui.fragment.tie.TieDetailsImageFragment
import com.valtavia.meihe.utils.VideoListDataHolder
import com.valtavia.meihe.utils.dialog.TipsDialog
import org.json.JSONObject

class TieDetailsAct : ProAct(), TieDetailsListener {

    /**
     * Stays null until the first successful load. onFollowAction changes it in place and uses it
     * with !!, so it expects a load to have finished first.
     */
    var tieDetails: TieResp? = null

    /**
     * Set after a successful delete so that a back press during the one-second finish delay does
     * not replace the 9999 result with 7777.
     */
    private var isDeleted = false

    private val permissionsGroups = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

    /**
     * Created on the first image-type load and reused after that. It stays null for video posts,
     * so the fragment refresh calls in onFollowAction do nothing then.
     */
    var mImgDetailsFragment: TieDetailsImageFragment? = null

    /**
     * Request code used to launch VideoScrollActivity and matched again in onActivityResult.
     */
    private val RC_VIDEO_SCROLL = 8888

    override fun init() {
        isInterceptBack(true)
        toolbar.visibility = View.GONE
    }

    override fun getLayoutId(): Int {
        return R.layout.act_tie_details
    }

    override fun initListener() {
        iv_back.setOnClickListener {
            onTieBackAction()
        }
        toolbarRightImg.setOnClickListener {
            onDeleteAction()
        }
    }

    override fun initData() {
        onLoadTieDetailsAction()
    }

    /**
     * Returns -1 when the intent has no extras or no "tieId". That -1 is then sent as the post id
     * in the details and delete requests.
     */
    private fun getTieId(): Int {
        val extras = intent.extras ?: return -1
        return extras.getInt("tieId", -1)
    }

    fun onRefreshAction() {
        onLoadTieDetailsAction()
    }

    override fun onTieBackAction() {
        // The 7777 result with like status and count is set only once details have loaded and the
        // post has not been deleted. Otherwise finish() keeps any result already set.
        if (!isDeleted) tieDetails?.let { details ->
            val bundle = Bundle()
            bundle.putInt("tieId", getTieId())
            bundle.putInt("fabulous_status", details.invitation_fabulous_status)
            bundle.putInt("fabulous_num", details.invitation_fabulous_num)
            val intent = intent
            intent.putExtras(bundle)
            setResult(7777, intent)
        }
        finish()
    }

    override fun onDeleteAction() {
        val deleteTieDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(v: View?) {
                // Only the confirm button starts the delete request; any other click in the dialog
                // does nothing here.
                when (v!!.id) {
                    R.id.tv_confirm -> {
                        onDeleteTieAction()
                    }
                }
            }
        })
        deleteTieDialog.show()
        deleteTieDialog.setTips("确定要删除该条帖子吗？")
    }

    /**
     * Not called after showLoading, but onRequestFinish still hides any loading indicator that an
     * earlier action showed. Errors are ignored, so tieDetails keeps its previous value when a
     * reload fails.
     */
    private fun onLoadTieDetailsAction() {
        val map = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["id"] = getTieId().toString()
        val json = HttpUrls.getRequestBody(map)
        onRequestAction(HttpUrls.TIE_DETAILS_URL, json, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val dataStr = JSONObject(response).getString("data")
                tieDetails = Gson().fromJson(dataStr, TieResp::class.java)
                // Gson gives null when "data" is JSON null, so this check returns before the !!
                // uses below.
                if (tieDetails == null) {
                    showToast("帖子详情有误")
                    return
                }
                // An is_self value of 1 shows the delete icon. Its click listener was attached in
                // initListener whatever the value.
                if (tieDetails!!.is_self == 1) {
                    setRightImagViewDrawable(R.mipmap.pic_delete_gray)
                } else {
                    hideRightImagView()
                }
                if (tieDetails!!.invitation_type == 1) {
                    // The fragment is added only once. Later reloads, after a comment is added or
                    // deleted or a comment is liked, show it again and pass it the new details
                    // instead of adding another fragment.
                    if (mImgDetailsFragment == null) {
                        mImgDetailsFragment = TieDetailsImageFragment(tieDetails!!)
                        addContainerFragement(R.id.content_container, mImgDetailsFragment as BaseFragment?)
                    } else {
                        showContainerFragement(mImgDetailsFragment as BaseFragment?)
                        mImgDetailsFragment!!.onRefreshDetails(tieDetails!!)
                    }
                } else {
                    openVideoScroll(tieDetails!!)
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    private fun openVideoScroll(details: TieResp) {
        val categoryId = "-2"
        val videoList = VideoListDataHolder.getData()
        // index is -1 when the holder has no list or no entry with this post's id.
        val index = videoList?.indexOfFirst { it.id == details.id } ?: -1
        // Reuse the cached video list when it already holds this post, otherwise load it first
        if (!videoList.isNullOrEmpty() && index >= 0) {
            VideoListDataHolder.currentPosition = index
            onIntentForResult(VideoScrollActivity::class.java, Bundle(), RC_VIDEO_SCROLL)
            // Turns off the transition animation, both here and at every other launch of the
            // scroller.
            overridePendingTransition(0, 0)
            return
        }
        val map = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["category_id"] = categoryId
        map["page"] = "1"
        showLoading("")
        val json = HttpUrls.getRequestBody(map)
        onRequestAction(HttpUrls.TIE_LIST_URL, json, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The list is read from data.list in the response.
                val listStr = JSONObject(response).getJSONObject("data").getString("list")
                val type = object : TypeToken<List<TieResp>>() {}.type
                // Uses an empty list when "list" is JSON null, so the post itself is still
                // inserted below.
                val list = Gson().fromJson<List<TieResp>>(listStr, type) ?: arrayListOf()

                val videoItems = ArrayList<TieResp>()
                // Only invitation_type 2 items are kept, so the scroller's list holds no image
                // posts.
                list.forEach { item ->
                    if (item.invitation_type == 2) {
                        videoItems.add(item)
                    }
                }

                // Fetched videos [A, B, C] with this post as B: B is replaced by the fresh details
                // and position 1 is used. If the post is missing from page 1, it is put in front
                // and position 0 is used.
                val detailIndex = videoItems.indexOfFirst { it.id == details.id }
                val finalIndex = if (detailIndex >= 0) {
                    videoItems[detailIndex] = details
                    detailIndex
                } else {
                    videoItems.add(0, details)
                    0
                }

                // Holder state must be set before the launch so the scroller opens at this post.
                // Page 1 and the category record where the list came from.
                VideoListDataHolder.setData(videoItems)
                VideoListDataHolder.currentPosition = finalIndex
                VideoListDataHolder.categoryId = categoryId
                VideoListDataHolder.page = 1

                onIntentForResult(VideoScrollActivity::class.java, Bundle(), RC_VIDEO_SCROLL)
                overridePendingTransition(0, 0)
            }

            override fun onRequestError(response: String) {
                // If the list request fails, the scroller still opens, with a one-item list
                // holding only this post.
                VideoListDataHolder.setData(arrayListOf(details))
                VideoListDataHolder.currentPosition = 0
                VideoListDataHolder.categoryId = categoryId
                VideoListDataHolder.page = 1
                onIntentForResult(VideoScrollActivity::class.java, Bundle(), RC_VIDEO_SCROLL)
                overridePendingTransition(0, 0)
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * Deletes the post by tieId. On success it sets result 9999 with the id and marks isDeleted,
     * then finishes after 1000 ms through a Handler on the current thread's looper. On failure the
     * activity stays open.
     */
    private fun onDeleteTieAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["id"] = getTieId().toString()
        val json = HttpUrls.getRequestBody(map)
        onRequestAction(HttpUrls.TIE_DELETE_URL, json, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                val bundle = Bundle()
                bundle.putInt("tieId", getTieId())
                val intent = intent
                intent.putExtras(bundle)
                setResult(9999, intent)
                isDeleted = true
                Handler().postDelayed({
                    finish()
                }, 1000)
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    override fun onFollowAction(type: Int, targetId: Int, replyUid: Int) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["type"] = type.toString()
        map["target_id"] = targetId.toString()
        // Only types 2 and 4 send reply_uid; for other types the replyUid argument is not used.
        if (type == 2 || type == 4) {
            map["reply_uid"] = replyUid.toString()
        }
        val json = HttpUrls.getRequestBody(map)
        onRequestAction(HttpUrls.FOLLOW_URL, json, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // Like state is read from the server message text, not the response body. The
                // count changes by one: 10 likes with a "取消点赞" message become status 0 and 9
                // likes. Type 1 is a follow toggle; a comment like (4) reloads the comments.
                if (type == 2) {
                    val current = tieDetails!!.invitation_fabulous_num
                    if (msg!!.contains("取消点赞")) {
                        tieDetails!!.invitation_fabulous_status = 0
                        tieDetails!!.invitation_fabulous_num = current - 1
                    } else {
                        tieDetails!!.invitation_fabulous_status = 1
                        tieDetails!!.invitation_fabulous_num = current + 1
                    }
                    mImgDetailsFragment?.onRefreshFabulousStatus(tieDetails!!)
                } else if (type == 1) {
                    // Follow state is also read from the message: text containing 取消关注 gives
                    // status 0, and any other success message gives 1. The fragment is refreshed
                    // through its collection-status method.
                    if (msg!!.contains("取消关注")) {
                        tieDetails!!.member_follow_status = 0
                    } else {
                        tieDetails!!.member_follow_status = 1
                    }
                    mImgDetailsFragment?.onRefreshCollectionStatus(tieDetails!!)
                } else {
                    onLoadTieDetailsAction()
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * All ids are sent as given. On success the whole post is reloaded instead of the new comment
     * being added to the list locally.
     */
    fun onAddCommentAction(pId: Int, replyUid: Int, xtPid: Int, returnId: Int, content: String) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["pid"] = pId.toString()
        map["reply_uid"] = replyUid.toString()
        map["xt_pid"] = xtPid.toString()
        map["return_id"] = returnId.toString()
        map["content"] = content
        val json = HttpUrls.getRequestBody(map)
        onRequestAction(HttpUrls.TIE_COMMENT_ADD_URL, json, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                onLoadTieDetailsAction()
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    fun onDeleteCommentAction(commentId: Int, adapter: CommentAdapter, position: Int) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = uId.toString()
        map["token"] = token
        map["comment_id"] = commentId.toString()
        val json = HttpUrls.getRequestBody(map)
        onRequestAction(HttpUrls.TIE_COMMENT_DEL_URL, json, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The row is removed from the list straight away, and the reload that follows
                // brings the server's comment list. position must still be the right index in the
                // adapter when the reply arrives.
                adapter.removeItem(position)
                onLoadTieDetailsAction()
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * Back is handled only on ACTION_DOWN. The event is consumed there, so onTieBackAction alone
     * decides the result and finishes. Key-up events and all other keys go to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var flag: Boolean
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                flag = if (event!!.action == KeyEvent.ACTION_DOWN) {
                    onTieBackAction()
                    true
                } else {
                    super.onKeyDown(keyCode, event)
                }
            }
            else -> {
                flag = super.onKeyDown(keyCode, event)
            }
        }
        return flag
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

    /**
     * When the video scroller returns, this activity finishes as well and passes on the scroller's
     * result code and data unchanged, without adding a 7777 result. So for video posts this screen
     * only relays the result. Results for other request codes are ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_VIDEO_SCROLL) {
            if (data != null) {
                setResult(resultCode, data)
            } else {
                setResult(resultCode)
            }
            finish()
            overridePendingTransition(0, 0)
        }
    }

}
