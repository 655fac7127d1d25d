/*
 * Shows a paged list of comments for the item named by the launching intent's returnId extra, and
 * lets the user post, like and delete comments, open a comment's replies, or delete the item
 * itself when the isSelf extra is 1. Every server call builds a string map of uid, token and
 * call-specific fields and sends it through onRequestAction with a callback whose finish step
 * hides the loading indicator. Loading appends each page to mCommentList and hands the whole list
 * to the adapter, so a reload must first reset mPage to 1 and clear the list. Adding, liking and
 * deleting a comment all end by reloading from page 1.
 */
package com.valtavia.meihe.ui.act

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.CommentAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.CommentResp
import com.valtavia.meihe.utils.dialog.CommentReplyDialog
import com.valtavia.meihe.utils.dialog.InputDialog
import com.valtavia.meihe.utils.dialog.TipsDialog
import kotlinx.android.synthetic.main.act_comment.*
import org.json.JSONObject

/**
 * @description 评论列表
 */
class CommentAct : ProAct() {

    /**
     * Created on the first tap of the text field; later taps reuse the same dialog.
     */
    var mInputDialog: InputDialog? = null                           //发送弹框
    /**
     * 1-based page sent to the server; raised before a load-more request and lowered again if that
     * request fails.
     */
    var mPage                       = 1                            //页码
    /**
     * Holds every page loaded since the last reset; it is created in initRecyclerView, so the
     * listeners and callbacks that dereference it with !! rely on init having run first.
     */
    var mCommentList: ArrayList<CommentResp>? = null               //数据列表
    var mAdapter: CommentAdapter? = null                           //适配器

    override fun getLayoutId(): Int {
        return R.layout.act_comment
    }

    /**
     * initRecyclerView must run before any load, because the refresh listener and the load
     * callbacks use mCommentList and mAdapter with !!. The toolbar delete icon appears only when
     * isSelf returns 1; a missing bundle gives -1 and a missing key gives 2, and both hide it.
     */
    override fun init() {
        setTitle("评论列表")
        initRefreshLayout()
        initRecyclerView()
        if (isSelf() == 1) {
            setRightImagViewDrawable(R.mipmap.pic_delete_gray)
        } else {
            hideRightImagView()
        }
    }

    override fun initListener() {
        //我的帖子 删除
        toolbarRightImg.setOnClickListener {
            // The item delete request is sent only when the dialog's confirm view is clicked;
            // other clicks do nothing here.
            val dialog = TipsDialog(context, object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if (view.id == R.id.tv_confirm) {
                        onDeleteAction()
                    }
                }
            })
            dialog.show()
            dialog.setTips("确定要删除该条帖子吗？")
        }
        // The visible text field only opens the input dialog; typed text reaches it through the
        // dialog's edit listener set in initEditView.
        text_send_content.setOnClickListener {
            initEditView()
            mInputDialog!!.show()
        }
        // Sends a top-level comment: pId and xtPid are 0, while replyUid and returnId come from
        // the intent extras. Empty text is rejected with a toast before any request is made.
        img_send.setOnClickListener {
            val content = text_send_content.text.toString()
            if (content.isEmpty()) {
                showToast("请输入内容")
                return@setOnClickListener
            }
            onAddCommentAction(0,getReplyUid(),0,getReturnId(),content)
        }
    }

    override fun initData() {
        onLoadCommentDataAction()
    }

    /**
     * 初始化刷新对象
     */
    private fun initRefreshLayout() {
        // Load-more is enabled but fires only on the user's pull gesture, not automatically at the
        // end of the list.
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setEnableAutoLoadMore(false)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            // Clearing before the reload matters because the success callback appends to
            // mCommentList; without it page 1 would appear twice.
            mCommentList!!.clear()
            onLoadCommentDataAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            mPage++
            onLoadCommentDataAction()
        }
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        mCommentList = ArrayList<CommentResp>()
        recyclerView.setHasFixedSize(true)                                                          //固定尺寸
        recyclerView.setNestedScrollingEnabled(false)                                               //禁止嵌套
        recyclerView.setFocusableInTouchMode(false)                                                 //禁止焦点
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = CommentAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Each child click looks up the row's CommentResp by position in the adapter's data. A
        // like tap calls onFollowAction with type 4, which also causes reply_uid to be sent.
        mAdapter!!.setOnItemChildClickListener{group: ViewGroup, view: View, position: Int ->
            val resp = mAdapter!!.data[position]
            if(view.id == R.id.img_good){//点赞/取消
                onFollowAction(4,resp.id,resp.uid)
            }else if(view.id == R.id.text_reply_num){//回复视图
                // The reply dialog cannot be dismissed by tapping outside; it is shown first, then
                // given empty starting text and the selected comment.
                val dialog = CommentReplyDialog(context)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                dialog.setInitContent("")
                dialog.setSelectCommentInfo(resp)
            }else if(view.id == R.id.img_del){//删除
                onDeleteCommentAction(resp.id)
            }
        }
    }

    /**
     * 初始化编辑器
     */
    private fun initEditView() {
        // The dialog is built once, but the edit listener and window settings are applied again on
        // every call.
        if (mInputDialog == null) {
            mInputDialog = InputDialog(context, object : InputDialog.OnClick {
                override fun click(content: String?) {
                    // A non-null submit dismisses the dialog and reuses the send button's click
                    // path, so the same empty-text check applies.
                    if (content != null) {
                        mInputDialog!!.dismiss()
                        img_send.callOnClick()
                    }
                }
            })
        }
        // Mirrors each edit into text_send_content, which is what the send button reads, and shows
        // the selected send icon whenever the text is non-empty.
        mInputDialog!!.setOnEditChangeListener {
            text_send_content.text = it
            if (it.isEmpty()) {
                img_send.setImageResource(R.mipmap.pic_send_normal)
            } else {
                img_send.setImageResource(R.mipmap.pic_send_select)
            }
        }
        mInputDialog!!.setCanceledOnTouchOutside(true)
        val window = mInputDialog!!.window
        // Requests that the soft keyboard be shown when the dialog's window appears.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    /**********************************Request***********************************************/

    /**
     * @description 评论列表
     */
    private fun onLoadCommentDataAction() {
        // A missing bundle and a missing key both give -1, and in that case the screen closes
        // instead of sending a request.
        if(getReturnId() == -1){
            showToast("对象id有误！")
            finish()
            return
        }
        showLoading("")
        val body = HashMap<String, String>()
        body["uid"] = getUId().toString() + ""
        body["token"] = getToken()
        body["page"] = mPage.toString() + ""
        body["return_id"] = getReturnId().toString() + ""
        // type is sent only when the intent carried one; the delete and add requests follow the
        // same rule.
        if(getShowType() != -1){
            body["type"] = getShowType().toString() + ""
        }
        onRequestAction(HttpUrls.TIE_COMMENT_LIST_URL, HttpUrls.getRequestBody(body), object : IRequestCallback{
            override fun onRequestError(response: String) {
                // Undoes the increment from a failed load-more: if page 3 fails, mPage goes back
                // to 2. The adapter is bound again to the unchanged list.
                mPage--
                mAdapter!!.setData(mCommentList)
            }
            override fun onRequestSuccess(msg: String, response: String) {
                // The list is read from data.list in the response JSON; a null Gson result is
                // treated as an empty page.
                val jsonStr = JSONObject(response).getJSONObject("data").getString("list")
                val listStr = Gson().fromJson<List<CommentResp>>(
                    jsonStr, object : TypeToken<List<CommentResp>>() {}.getType())
                val list = listStr ?: ArrayList<CommentResp>()
                // An empty page marks that no more data exists. On page 1 the list was just
                // cleared, so this also leads to the empty view below.
                if(list.size == 0){
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }
                mCommentList!!.addAll(list)
                mAdapter!!.setData(mCommentList)
                // Visibility depends on the accumulated list, not on the last page, so an empty
                // later page keeps the list visible.
                if(mCommentList!!.size == 0){
                    comment_empty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }else{
                    comment_empty.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }
            // Runs after both success and error and ends whichever refresh or load-more was in
            // progress.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }

    /**
     * 我的帖子 删除
     */
    internal fun onDeleteAction() {
        // Deletes the item itself by sending returnId as the id field.
        showLoading("")
        val body = HashMap<String, String>()
        body["uid"] = getUId().toString() + ""
        body["token"] = getToken()
        body["id"] = getReturnId().toString() + ""
        if(getShowType() != -1){
            body["type"] = getShowType().toString() + ""
        }
        onRequestAction(HttpUrls.TIE_DELETE_URL, HttpUrls.getRequestBody(body), object : IRequestCallback {
            override fun onRequestError(response: String) {}
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // Returns result code 8888 to the caller, then finishes this screen after a 1000
                // ms delay on a Handler.
                setResult(8888)
                Handler().postDelayed({ finish() }, 1000)
            }
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * @description 点赞、关注
     * @param type 类型
     * @param targetId 点赞对象的id
     * @param replyUid 被点赞用户id
     */
    fun onFollowAction(type: Int, targetId: Int,replyUid: Int) {
        showLoading("")
        val body = HashMap<String, String>()
        body["uid"] = getUId().toString() + ""
        body["token"] = getToken()
        body["type"] = type.toString() + ""
        body["target_id"] = targetId.toString() + ""
        // reply_uid is added only for types 2 and 4; any other type sends just type and target_id.
        if(type == 2 || type == 4){
            body["reply_uid"] = replyUid.toString() + ""
        }
        onRequestAction(HttpUrls.FOLLOW_URL, HttpUrls.getRequestBody(body), object : IRequestCallback {
            override fun onRequestError(response: String) {}
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // autoRefresh triggers the refresh listener, which resets to page 1 and reloads
                // the list from the server.
                smartRefreshLayout.autoRefresh()
            }
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * 添加评论
     * @param pId 父id
     * @param replyUid 回复用户id
     * @param xtPid
     * @param returnId 对象id
     * @param content 内容
     */
    fun onAddCommentAction(pId: Int, replyUid: Int,xtPid: Int,returnId: Int,content: String) {
        showLoading("")
        val body = HashMap<String, String>()
        body["uid"] = getUId().toString() + ""
        body["token"] = getToken()
        body["pid"] = pId.toString() + ""
        body["reply_uid"] = replyUid.toString() + ""
        body["xt_pid"] = xtPid.toString() + ""
        body["return_id"] = returnId.toString() + ""
        body["content"] = content
        if(getShowType() != -1){
            body["type"] = getShowType().toString() + ""
        }
        onRequestAction(HttpUrls.TIE_COMMENT_ADD_URL, HttpUrls.getRequestBody(body), object : IRequestCallback {
            override fun onRequestError(response: String) {}
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // After a successful post, both the visible field and the dialog's text are
                // cleared so the next comment starts empty.
                text_send_content.text = "" as CharSequence?
                mInputDialog!!.setInitContent("")
                // Reloads the list through the refresh listener so the new comment is fetched from
                // the server.
                smartRefreshLayout.autoRefresh()
            }
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * 删除评论
     * @param commentId 评论id
     */
    fun onDeleteCommentAction(commentId: Int) {
        showLoading("")
        val body = HashMap<String, String>()
        body["uid"] = getUId().toString() + ""
        body["token"] = getToken()
        body["comment_id"] = commentId.toString() + ""
        onRequestAction(HttpUrls.TIE_COMMENT_DEL_URL, HttpUrls.getRequestBody(body), object : IRequestCallback {
            override fun onRequestError(response: String) {}
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // Reloads directly rather than through autoRefresh, with the same reset of page
                // and list first.
                mPage = 1
                mCommentList!!.clear()
                onLoadCommentDataAction()
            }
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**********************************Request***********************************************/

    private fun getReturnId(): Int {
        // Both a missing bundle and a missing key return -1, which onLoadCommentDataAction treats
        // as invalid.
        val extras = intent.extras ?: return -1
        return extras.getInt("returnId",-1)
    }

    /**
     * @return 1 自身动态 2 他人动态
     */
    private fun isSelf(): Int {
        // A missing bundle gives -1, while a bundle without the key gives 2; only 1 shows the
        // delete icon.
        val extras = intent.extras ?: return -1
        return extras.getInt("isSelf",2)
    }

    /**
     * Defaults to -1 when absent; this value is sent as reply_uid for new top-level comments.
     */
    private fun getReplyUid(): Int {
        val extras = intent.extras ?: return -1
        return extras.getInt("replyUid",-1)
    }



    /**
     * 获取类型
     */
    fun getShowType(): Int {
        // -1 means no type, and the callers then leave the type field out of their requests.
        val extras = intent.extras
        return if (extras == null) {
            -1
        } else {
            extras.getInt("type",-1)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

}
