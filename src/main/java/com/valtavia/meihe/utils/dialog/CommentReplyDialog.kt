/*
 * Shows a bottom-anchored dialog that lists the replies under one comment, loads them page by
 * page, and lets the user like, reply to or delete them. A caller hands the main comment to
 * setSelectCommentInfo, which fills the header and starts the first page load. Pull-to-refresh and
 * load-more reset or advance mPage and call the same loader, which appends each page to
 * mCommentList and gives the whole list to the adapter. Reply text is typed in a separate
 * InputDialog, mirrored into text_send_content, and read from there by both send paths. Each
 * successful like or new reply reloads the list from page one.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.ImageView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.toast.ToastManager
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.CommentAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProDialog
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.CommentResp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import org.json.JSONObject

class CommentReplyDialog(context: Context?) : ProDialog(context) {
    /**
     * Page number sent with the next list request; it starts at 1, load-more raises it before
     * loading, and a failed load lowers it again.
     */
    var mPage = 1
    /**
     * Main comment whose replies are listed; its id is sent as xt_pid for both loading and
     * replying, and it is cleared on dismissal.
     */
    var mCommentItem: CommentResp? = null
    var mAdapter: CommentAdapter? = null
    /**
     * Holds every page loaded so far, since each response is appended and the full list is handed
     * to the adapter; it is created in initRecyclerView.
     */
    var mCommentList: ArrayList<CommentResp>? = null
    /**
     * Reply chosen through its reply button; null means a new reply goes to the main comment
     * itself.
     */
    var mSelectItem: CommentResp? = null
    /**
     * Created on first use by initEditView and reused for every later reply.
     */
    var mInputDialog: InputDialog? = null

    override fun initWindow() {
        val dm = window!!.attributes
        dm.width = MATCH_PARENT
        // Integer division runs before the multiply, so a 2340 px screen gives 2340 / 4 = 585,
        // times 3 = 1755 px; any remainder from the division is dropped.
        dm.height = Apps.getPhoneHeight() / 4 * 3
        window!!.attributes = dm
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        setOnClickListener(R.id.relative_comment_send)
        setOnClickListener(R.id.img_close)
        setOnClickListener(R.id.relative_reply)
        setOnClickListener(R.id.img_fabulous)
        // initRecyclerView must run here because it creates mCommentList, and setSelectCommentInfo
        // and the refresh handlers dereference that list with !!.
        initRefreshLayout()
        initRecyclerView()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener { refreshLayout: RefreshLayout? ->
            mPage = 1
            mCommentList!!.clear()
            onLoadCommentDataAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener { refreshLayout: RefreshLayout? ->
            mPage++
            onLoadCommentDataAction()
        }
    }

    override fun initData() {}

    override fun initLayoutId(): Int {
        return R.layout.dialog_comment_reply
    }

    private fun initRecyclerView() {
        mCommentList = ArrayList()
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        // Rows show the same CommentResp objects held in mCommentList; isShowFunction is passed
        // false and true as the adapter expects.
        mAdapter = CommentAdapter(findViewById(R.id.recyclerView))
        mAdapter!!.isShowFunction(false, true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { parent: ViewGroup?, view: View, position: Int ->
            val item = mAdapter!!.getData().get(position)
            if (view.id == R.id.img_good) {
                // Liking a reply sends that reply's id; on success onFollowAction sees it is not
                // the main comment and reloads the list.
                onFollowAction(4, item.id, item.uid)
            } else if (view.id == R.id.text_reply) {
                // Remembering the row makes the next send a reply to this row instead of to the
                // main comment.
                mSelectItem = item
                initEditView()
                mInputDialog!!.show()
                // The input dialog is seeded with any text already mirrored here, so a draft
                // survives closing and reopening it.
                mInputDialog!!.setInitContent(editContent)
            } else if (view.id == R.id.img_del) {
                onDeleteCommentAction(
                    item.id,
                    mAdapter!!,
                    position
                )
            }
        }
    }

    fun setInitContent(content: String?) {
        findViewById<MediumTextView>(R.id.text_send_content).text = content
    }

    val editContent: String
        get() = findViewById<MediumTextView>(R.id.text_send_content).text.toString().trim()

    /**
     * Needs mCommentList to exist already, or the !! below throws. Besides drawing the header, it
     * always restarts the reply list at page 1, so calling it again after a like also reloads the
     * replies.
     */
    fun setSelectCommentInfo(details: CommentResp) {
        mCommentItem = details
        findViewById<MediumTextView>(R.id.text_reply_total).text =
            "" + details.recomment_count + "条回复"
        ImageUtil.getInstance().loadImage(
            context,
            findViewById<BGAImageView>(R.id.img_header),
            details.head_img
        )
        findViewById<MediumTextView>(R.id.text_username).text = details.username
        findViewById<MediumTextView>(R.id.text_create_time).text = details.create_date_b
        findViewById<MediumTextView>(R.id.text_content).text = details.content
        // A count of zero or less shows a fixed label instead of a number.
        if (details.click_count > 0) {
            findViewById<MediumTextView>(R.id.text_fabulous_num).text =
                details.click_count.toString()
        } else {
            findViewById<MediumTextView>(R.id.text_fabulous_num).text = "赞"
        }
        // Only status 1 shows the selected icon; any other value shows the normal one.
        if (details.click_status == 1) {
            findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_select)
        } else {
            findViewById<ImageView>(R.id.img_fabulous).setImageResource(R.mipmap.pic_fabulous_normal)
        }
        mPage = 1
        mCommentList!!.clear()
        onLoadCommentDataAction()
    }

    override fun onViewClick(v: View) {
        if (v.id == R.id.img_close) {
            onDissmiss()
        } else if (v.id == R.id.relative_comment_send) {
            if (editContent.isEmpty()) {
                ToastManager.showShortText(context, "请输入内容")
                return
            }
            // No selected reply: pid and xt_pid are both the main comment's id and the reply goes
            // to its author. Otherwise pid, reply_uid and return_id come from the chosen reply
            // while xt_pid stays the main comment's id.
            if (mSelectItem == null) {
                onAddCommentAction(
                    mCommentItem!!.id,
                    mCommentItem!!.uid,
                    mCommentItem!!.id,
                    mCommentItem!!.return_id,
                    editContent
                )
            } else {
                onAddCommentAction(
                    mSelectItem!!.id,
                    mSelectItem!!.uid,
                    mCommentItem!!.id,
                    mSelectItem!!.return_id,
                    editContent
                )
            }
        } else if (v.id == R.id.relative_reply) {
            // The bottom reply bar always targets the main comment, so any earlier row selection
            // is cleared.
            mSelectItem = null
            initEditView()
            mInputDialog!!.show()
            mInputDialog!!.setInitContent(editContent)
        } else if (v.id == R.id.img_fabulous) {
            // Liking the main comment passes its own id, which makes the success handler toggle
            // its like state locally.
            onFollowAction(4, mCommentItem!!.id, mCommentItem!!.uid)
        }
    }

    private fun initEditView() {
        // The dialog and its send callback are built once; later calls only reapply the listener
        // and window settings.
        if (mInputDialog == null) {
            mInputDialog =
                InputDialog(context, object : InputDialog.OnClick {
                    override fun click(content: String?) {
                        // The callback reads editContent, the mirrored text, not the content
                        // argument; it is only used to check for null before sending.
                        if (content != null) {
                            mInputDialog!!.dismiss()
                            if (editContent.isEmpty()) {
                                ToastManager.showShortText(context, "请输入内容")
                                return
                            }
                            // Same targeting rule as the send button in onViewClick: the main
                            // comment when no reply is selected, otherwise the selected reply.
                            if (mSelectItem == null) {
                                onAddCommentAction(
                                    mCommentItem!!.id,
                                    mCommentItem!!.uid,
                                    mCommentItem!!.id,
                                    mCommentItem!!.return_id,
                                    editContent
                                )
                            } else {
                                onAddCommentAction(
                                    mSelectItem!!.id,
                                    mSelectItem!!.uid,
                                    mCommentItem!!.id,
                                    mSelectItem!!.return_id,
                                    editContent
                                )
                            }
                        }
                    }
                })
        }
        // Mirror the input dialog's text into this dialog and switch the send icon state
        mInputDialog!!.setOnEditChangeListener { s: String? ->
            findViewById<MediumTextView>(R.id.text_send_content).text = s
            if (s!!.isEmpty()) {
                findViewById<ImageView>(R.id.img_send).setImageResource(R.mipmap.pic_send_normal)
            } else {
                findViewById<ImageView>(R.id.img_send).setImageResource(R.mipmap.pic_send_select)
            }
        }
        mInputDialog!!.setCanceledOnTouchOutside(true)
        // Asks the window to show the soft keyboard when the input dialog appears.
        mInputDialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    private fun onLoadCommentDataAction() {
        // Loading needs the main comment for return_id and xt_pid, so without one only a toast is
        // shown.
        if (mCommentItem == null) {
            showToast("查看对象有误！")
            return
        }
        val requestBuilder: MutableMap<String, String> = HashMap()
        requestBuilder["uid"] = getUId().toString()
        requestBuilder["token"] = getToken()
        requestBuilder["page"] = mPage.toString()
        requestBuilder["return_id"] = mCommentItem!!.return_id.toString()
        requestBuilder["xt_pid"] = mCommentItem!!.id.toString()
        onRequestAction(
            HttpUrls.TIE_COMMENT_LIST_URL,
            HttpUrls.getRequestBody(requestBuilder),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)
                    val dataJson = json.getJSONObject("data")
                    // Gson gives null for a JSON null "list", which the next check turns into an
                    // empty list; org.json throws if "data" or "list" is missing.
                    var commentList = Gson().fromJson<List<CommentResp>>(
                        dataJson.getString("list"),
                        object : TypeToken<List<CommentResp>?>() {}.type
                    )
                    if (commentList == null) {
                        commentList = ArrayList()
                    }
                    // An empty page marks the end, so the layout stops offering load-more until it
                    // is reset.
                    if (commentList.size == 0) {
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }
                    mCommentList!!.addAll(commentList)
                    mAdapter!!.setData(mCommentList)
                    // The empty-state view replaces the list only when no replies have been loaded
                    // on any page.
                    if (mCommentList!!.size == 0) {
                        findViewById<View>(R.id.comment_empty).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.comment_empty).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

                override fun onRequestFinish() {
                    // Both are called whatever the outcome, so the spinner ends for a refresh or a
                    // load-more alike.
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                }

                // The failed page is asked for again by the next load-more, and the shown rows
                // are synced with the current list.
                override fun onRequestError(response: String) {
                    mPage--
                    mAdapter!!.setData(mCommentList)
                }
            })
    }

    /**
     * Sends a like request; reply_uid goes into the body only when type is 2 or 4, and every call
     * in this dialog passes 4.
     */
    fun onFollowAction(type: Int, targetId: Int, replyUid: Int) {
        val requestBuilder: MutableMap<String, String> = HashMap()
        requestBuilder["uid"] = getUId().toString()
        requestBuilder["token"] = getToken()
        requestBuilder["type"] = type.toString()
        requestBuilder["target_id"] = targetId.toString()
        if (type == 2 || type == 4) {
            requestBuilder["reply_uid"] = replyUid.toString()
        }
        onRequestAction(
            HttpUrls.FOLLOW_URL,
            HttpUrls.getRequestBody(requestBuilder),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    // The main comment's like state is toggled locally; replies are reloaded
                    if (targetId == mCommentItem!!.id) {
                        if (mCommentItem!!.click_status == 1) {
                            // Toggle example: status 1 with 5 likes becomes status 2 with 4 likes;
                            // any other status becomes 1 and the count grows by one.
                            mCommentItem!!.click_status = 2
                            mCommentItem!!.click_count = mCommentItem!!.click_count - 1
                        } else {
                            mCommentItem!!.click_status = 1
                            mCommentItem!!.click_count = mCommentItem!!.click_count + 1
                        }
                        setSelectCommentInfo(mCommentItem!!)
                    } else {
                        mPage = 1
                        mCommentList!!.clear()
                        onLoadCommentDataAction()
                    }
                }

                override fun onRequestFinish() {
                    // Called whether the request succeeds or fails.
                    hideLoading()
                }

                override fun onRequestError(response: String) {}
            })
    }

    fun onAddCommentAction(pId: Int, replyUid: Int, xtPid: Int, returnId: Int, content: String) {
        // The loading indicator shown here is hidden in onRequestFinish whatever the outcome.
        showLoading("")
        val requestBuilder: MutableMap<String, String> = HashMap()
        requestBuilder["uid"] = getUId().toString()
        requestBuilder["token"] = getToken()
        requestBuilder["pid"] = pId.toString()
        requestBuilder["reply_uid"] = replyUid.toString()
        requestBuilder["xt_pid"] = xtPid.toString()
        requestBuilder["return_id"] = returnId.toString()
        requestBuilder["content"] = content
        onRequestAction(
            HttpUrls.TIE_COMMENT_ADD_URL,
            HttpUrls.getRequestBody(requestBuilder),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    // Clearing the mirrored text after a successful send means the next reply
                    // starts empty, and the list reloads from page 1 to show the new reply.
                    setInitContent("")
                    mPage = 1
                    mCommentList!!.clear()
                    onLoadCommentDataAction()
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {}
            })
    }

    fun onDeleteCommentAction(
        commentId: Int,
        adapter: CommentAdapter,
        position: Int
    ) {
        val requestBuilder: MutableMap<String, String> = HashMap()
        requestBuilder["uid"] = getUId().toString()
        requestBuilder["token"] = getToken()
        requestBuilder["comment_id"] = commentId.toString()
        onRequestAction(
            HttpUrls.TIE_COMMENT_DEL_URL,
            HttpUrls.getRequestBody(requestBuilder),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    // The row is removed by the position captured at click time, without reloading
                    // the list.
                    adapter.removeItem(position)
                }

                override fun onRequestError(response: String) {}
                override fun onRequestFinish() {}
            })
    }

    fun onDissmiss() {
        // Pending requests are cancelled before the fields are nulled and the dialog is dismissed.
        onCancelRequest()
        mCommentItem = null
        mAdapter = null
        if (null != mCommentList) {
            mCommentList!!.clear()
            mCommentList = null
        }
        mSelectItem = null
        dismiss()
        // This only suggests a garbage collection to the runtime; it does not force one.
        Runtime.getRuntime().gc()
    }
}
