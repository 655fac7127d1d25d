/*
 * Shows an AI question-and-answer screen. initData loads the history, whose reply also carries
 * suggested questions; these become clickable rows placed ahead of the past chat. A question comes
 * either from a suggested row or from InputDeepDialog. Both go through onSendQuestionAction, whose
 * reply rows are appended at the end. Each list load, each reply and each keyboard opening scrolls
 * to the last row.
 */
package com.valtavia.meihe.ui.act.tie

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.tie.MessageHelpAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.utils.dialog.InputDeepDialog
import kotlinx.android.synthetic.main.act_deepseek.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * des：AI 助手问答：快捷问题在前，历史记录随后，新的一问一答追加在末尾
 */
class DeepseekAct : ProAct(), MessageHelpAdapter.IQuestionItemClickListener {

    /**
     * Created in init; the later !! uses assume init ran before any click or request callback.
     */
    private var mAdapter: MessageHelpAdapter? = null
    /**
     * Created on first use and reused, so typed text stays until a question succeeds.
     */
    private var mInputDialog: InputDeepDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.act_deepseek
    }

    override fun init() {
        setTitle("AI助手")
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = MessageHelpAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setQuestionItemClickListener(this)
        mAdapter!!.setOnItemChildClickListener { _, _, position ->
            val item = mAdapter!!.getItem(position)
            // Only the quick-question rows answer a click; chat rows stay as they are.
            if (item.optInt("question") == 1) {
                // Routed through the adapter's listener, which init set to this activity.
                mAdapter!!.mQuestionListener?.onQuestionItemClick(item)
            }
        }
        // An opening keyboard shrinks the list, so it is scrolled to keep the newest row visible.
        mAdapter!!.setupKeyboardListener(recyclerView) { isVisible, _ ->
            if (isVisible) scrollToLast()
        }
    }

    override fun initListener() {
        text_ask.setOnClickListener { showInputDialog() }
        img_ask.setOnClickListener { showInputDialog() }
    }

    override fun initData() {
        onLoadHistoryAction()
    }

    override fun onQuestionItemClick(item: JSONObject) {
        // Suggested rows built in onLoadHistoryAction always carry content, which is sent as the
        // question text.
        onSendQuestionAction(item.getString("content"))
    }

    private fun showInputDialog() {
        if (mInputDialog == null) {
            // Text entered in the dialog takes the same send path as a suggested question.
            mInputDialog = InputDeepDialog(context, InputDeepDialog.OnClick { content ->
                onSendQuestionAction(content)
            })
        }
        mInputDialog!!.show()
    }

    private fun scrollToLast() {
        val count = mAdapter!!.itemCount
        // An empty list is skipped, since position count - 1 would be -1.
        if (count > 0) recyclerView.scrollToPosition(count - 1)
    }

    /**
     * Copies a JSON array into a list of its objects; null gives an empty list.
     */
    private fun toRows(array: JSONArray?): ArrayList<JSONObject> {
        val rows = ArrayList<JSONObject>()
        if (array != null) {
            for (i in 0 until array.length()) {
                rows.add(array.getJSONObject(i))
            }
        }
        return rows
    }

    /**
     * 历史聊天记录和快捷问题
     */
    private fun onLoadHistoryAction() {
        showLoading("")
        val map = HashMap<String, String>()
        // uid and token identify the user whose history is loaded.
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        onRequestAction(HttpUrls.DEEP_SEEK_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).getJSONObject("data")
                val rows = ArrayList<JSONObject>()
                val questions = data.optJSONArray("questions")
                if (questions != null) {
                    for (i in 0 until questions.length()) {
                        // Each suggestion becomes an assistant-style row marked question = 1,
                        // which the click handler uses to tell it from chat rows. Only the first
                        // row gets a non-empty create_time label.
                        rows.add(JSONObject().apply {
                            put("role", "assistant")
                            put("content", questions.getString(i))
                            put("create_time", if (i == 0) "猜你想问" else "")
                            put("question", 1)
                        })
                    }
                }
                // Past messages follow the suggestions: e.g. 3 suggestions and 10 history rows
                // give 13 rows, with the suggestions at 0..2.
                rows.addAll(toRows(data.optJSONArray("list")))
                mAdapter!!.setData(rows)
                scrollToLast()
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * 提问：返回本次的提问与回答两条记录
     */
    private fun onSendQuestionAction(content: String) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["content"] = content
        onRequestAction(HttpUrls.DEEP_SEEK_SEND_SAVE, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The dialog is cleared and closed only on success, so a failed question stays in
                // the box for another try.
                mInputDialog?.let {
                    it.setInitContent("")
                    it.dismiss()
                }
                // Rows are appended and never merged, so asking the same question twice shows it
                // twice.
                mAdapter!!.addMoreData(toRows(JSONObject(response).optJSONArray("data")))
                scrollToLast()
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
