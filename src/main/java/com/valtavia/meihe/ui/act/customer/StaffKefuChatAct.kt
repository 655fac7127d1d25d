/*
 * Runs one conversation for a logged-in agent. init reads the staff session and the intent extras,
 * and initData confirms the agent through KEFU_STAFF_ME before it loads the history. Every action
 * goes through call, which posts JSON that carries the conversation id. Replies pass through
 * accept, which updates the conversation state (status, holder, holder name) and appends any
 * message the reply produced; updateControls then decides from that state which buttons and
 * whether the input bar are shown. While the page is started, a WebSocket pushes new messages and
 * state changes. socketGeneration lets the page ignore callbacks from sockets that were closed or
 * replaced, and dropSocket schedules a reconnect after three seconds.
 */
package com.valtavia.meihe.ui.act.customer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.customer.CustomerMessageAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.CustomerMessage
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The agent's side of one conversation, opened from StaffKefuAct with conversation_id (Long),
 * customer_name, conversation_status and current_staff_id: claim it, answer with text, an image or a
 * product card, hand it back to the queue or close it.
 */
class StaffKefuChatAct : ProAct() {
    /**
     * Request code matched in onActivityResult to recognise the photo picker's result.
     */
    private companion object {
        const val RC_CHOOSE_PHOTO = 1
    }

    /**
     * Read from StaffKefuSession in init; sent as X-Kefu-Token on every HTTP call and as the token
     * in the socket auth.
     */
    private lateinit var staffToken: String
    /**
     * May be replaced by the positive id returned from KEFU_STAFF_ME; compared with currentStaffId
     * to decide whether this agent holds the conversation.
     */
    private var staffId = 0
    /**
     * Zero or less sends the page back to login in initData; also used to filter pushed messages
     * and conversation updates.
     */
    private var conversationId = 0L
    /**
     * updateControls acts on "waiting", "active" and "closed"; any other value shows no status
     * text and hides every control.
     */
    private var status = ""
    private var currentStaffId = 0
    private var currentStaffName = ""
    /**
     * Mirror of what the adapter shows, used to skip duplicate ids in addMessage and to merge
     * pushed messages in load.
     */
    private val messages = ArrayList<CustomerMessage>()
    private lateinit var adapter: CustomerMessageAdapter
    private lateinit var messageList: RecyclerView
    private lateinit var input: EditText
    private var socket: WebSocket? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True between onStart and onStop; gates the ping loop, connects and reconnects.
     */
    private var pageActive = false
    /**
     * Set only when the server answers "ready" after auth, so pings go out only on an
     * authenticated socket.
     */
    private var socketReady = false
    /**
     * Keeps dropSocket from queuing more than one reconnect at a time.
     */
    private var reconnecting = false
    // Bumped whenever a socket is opened or dropped, so callbacks from older sockets are ignored
    private var socketGeneration = 0L
    /**
     * Pings every 25 seconds while the page is active. It reschedules itself even while the socket
     * is not ready, so pinging resumes once a new socket authenticates. It stops by itself once
     * pageActive turns false.
     */
    private val socketPing = object : Runnable {
        override fun run() {
            if (!pageActive) return
            if (socketReady) socket?.send(JSONObject().put("action", "ping").toString())
            handler.postDelayed(this, 25000)
        }
    }

    override fun getLayoutId(): Int = R.layout.act_staff_kefu_chat

    override fun init() {
        staffToken = StaffKefuSession.token()
        staffId = StaffKefuSession.staffId()
        // Missing extras fall back to an empty bundle, so every field takes its default (0 or
        // empty) instead of failing.
        val extras = intent.extras ?: Bundle()
        conversationId = extras.getLong("conversation_id", 0L)
        status = extras.getString("conversation_status", "")
        currentStaffId = extras.getInt("current_staff_id", 0)
        // A blank customer name shows a generic title.
        setTitle(extras.getString("customer_name", "").ifBlank { "客户" })
        input = findViewById(R.id.staff_chat_input)
        // The agent's own messages are "mine"; the customer's and the system's are not.
        adapter = CustomerMessageAdapter { action, message ->
            if (action == "image" && message.mediaUrl.isNotEmpty()) startActivity(BGAPhotoPreviewActivity.IntentBuilder(this).previewPhoto(message.mediaUrl).build())
        }
        adapter.setWelcomeVisible(false)
        messageList = findViewById(R.id.staff_chat_list)
        // stackFromEnd keeps a short list pinned to the bottom, as in a chat.
        messageList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messageList.adapter = adapter
        // Controls first reflect the status and holder from the extras. staffId is still the
        // session value at this point.
        updateControls()
    }

    override fun initListener() {
        // Claim and close send only the conversation id, which call adds, and apply the returned
        // state.
        findViewById<View>(R.id.staff_chat_claim).setOnClickListener { call(HttpUrls.KEFU_STAFF_CLAIM, JSONObject()) { accept(it) } }
        findViewById<View>(R.id.staff_chat_close).setOnClickListener { call(HttpUrls.KEFU_STAFF_CLOSE, JSONObject()) { accept(it) } }
        findViewById<View>(R.id.staff_chat_exchange).setOnClickListener {
            // After the hand-back state is applied, the page closes, since the conversation is no
            // longer this agent's.
            call(HttpUrls.KEFU_STAFF_EXCHANGE_URL, JSONObject()) {
                accept(it)
                showToast("会话已转回待接入队列")
                finish()
            }
        }
        findViewById<View>(R.id.staff_chat_send).setOnClickListener {
            // The text is cleared only after the server accepts it, so a failed send keeps what
            // was typed.
            val text = input.text.toString().trim()
            if (text.isEmpty()) {
                showToast("请输入回复内容")
                return@setOnClickListener
            }
            call(HttpUrls.KEFU_STAFF_SEND, JSONObject().put("message_type", "text").put("content", text)) {
                input.setText("")
                accept(it)
            }
        }
        findViewById<View>(R.id.staff_chat_image).setOnClickListener {
            // Only one photo can be chosen; its path comes back in onActivityResult.
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(this).maxChooseCount(1).selectedPhotos(null)
                .pauseOnScroll(false).build(), RC_CHOOSE_PHOTO)
        }
        findViewById<View>(R.id.staff_chat_product).setOnClickListener { pickProduct() }
    }

    override fun initData() {
        // Without a token, a staff id and a positive conversation id nothing can be loaded, so the
        // session is cleared and the login opens.
        if (staffToken.isBlank() || staffId <= 0 || conversationId <= 0) {
            returnToLogin()
            return
        }
        // A positive staff id from the server replaces the stored one before loading, so
        // updateControls compares against the confirmed id.
        call(HttpUrls.KEFU_STAFF_ME, JSONObject()) { data ->
            data.optJSONObject("staff")?.optInt("id")?.takeIf { it > 0 }?.let { staffId = it }
            load()
        }
    }

    /** Posts JSON with the staff token; 401 goes back to the login, other refusals are toasted. */
    private fun call(url: String, body: JSONObject, onData: (JSONObject) -> Unit) {
        // conversation_id is put into the caller's own body object here, so every request through
        // call targets this conversation.
        OkGo.post<String>(url).headers("X-Kefu-Token", staffToken).upJson(body.put("conversation_id", conversationId))
            .tag(this).execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    // A body that is not JSON is dropped silently: no toast, and onData is not
                    // run.
                    val reply = runCatching { JSONObject(response.body()) }.getOrNull() ?: return
                    when (reply.optInt("code")) {
                        // Both 1 and 200 count as success. A missing data object becomes an empty
                        // one, so onData always gets a non-null object.
                        1, 200 -> onData(reply.optJSONObject("data") ?: JSONObject())
                        401 -> returnToLogin()
                        else -> showToast(reply.optString("msg").ifBlank { "操作失败" })
                    }
                }

                override fun onError(response: Response<String>) {
                    // Transport failures only show a toast; the caller's callback is not run.
                    showToast("网络异常，请重试")
                }
            })
    }

    /**
     * Replaces the shown messages with the server's list, keeps newer local ones, then marks the
     * conversation read. Runs after the staff check and every time the socket reports ready.
     */
    private fun load() {
        call(HttpUrls.KEFU_STAFF_CONVERSATION, JSONObject()) { data ->
            data.optJSONObject("conversation")?.let { applyConversation(it) }
            val list = data.optJSONArray("list") ?: JSONArray()
            // Snapshot of what was shown, so pushed messages that arrived after the list was
            // fetched survive the reload.
            val later = messages.toList()
            messages.clear()
            for (index in 0 until list.length()) list.optJSONObject(index)?.let { messages.add(parse(it)) }
            // Messages shown that are newer than the reloaded list stay after it.
            val newest = messages.maxOfOrNull { it.id } ?: 0L
            // E.g. list ids 1..40 and shown ids 38..42 give 1..40 then 41, 42; the shown 38..40
            // are dropped as already listed. An empty list gives newest 0, so every shown message
            // is kept.
            messages.addAll(later.filter { it.id > newest })
            adapter.setItems(messages)
            scrollToEnd()
            // Every reload ends with a read receipt for this conversation.
            markRead()
        }
    }

    /**
     * Messages whose sender_type is "staff" are built as the agent's own; the parsing is delegated
     * to CustomerServiceChatAct.parseMessage.
     */
    private fun parse(o: JSONObject): CustomerMessage =
        CustomerServiceChatAct.parseMessage(o, o.optString("sender_type") == "staff")

    private fun markRead() {
        // The reply is ignored; only refusals surface, through call's toast or login redirect.
        call(HttpUrls.KEFU_STAFF_READ, JSONObject()) { }
    }

    /** A reply carrying the conversation's new state and/or the message it produced. */
    private fun accept(data: JSONObject) {
        // Either part may be missing; each part that is present is handled on its own.
        data.optJSONObject("conversation")?.let { applyConversation(it) }
        data.optJSONObject("message")?.let { addMessage(parse(it)) }
    }

    private fun addMessage(message: CustomerMessage) {
        // The same message can reach this method from an HTTP reply and from a socket push, so ids
        // already shown are skipped.
        if (messages.any { it.id == message.id }) return
        messages.add(message)
        adapter.addItem(message)
        scrollToEnd()
    }

    private fun scrollToEnd() {
        // An empty list is skipped, since position count - 1 would be -1.
        if (adapter.itemCount > 0) messageList.scrollToPosition(adapter.itemCount - 1)
    }

    private fun applyConversation(conversation: JSONObject) {
        // Missing fields reset to empty, 0 and empty, which updateControls treats as having no
        // holder.
        status = conversation.optString("status")
        currentStaffId = conversation.optInt("current_staff_id")
        currentStaffName = conversation.optJSONObject("staff")?.optString("name").orEmpty()
        updateControls()
    }

    private fun updateControls() {
        // E.g. status active with holder 7 and staffId 7 is mine; holder 9 shows the other agent's
        // name, or a generic one if the name is empty.
        val mine = status == "active" && currentStaffId == staffId
        findViewById<TextView>(R.id.staff_chat_status).text = when {
            status == "waiting" -> "等待接入"
            mine -> "由我接待"
            status == "active" -> "由${currentStaffName.ifEmpty { "其他客服" }}接待"
            status == "closed" -> "已结束"
            else -> ""
        }
        // Claim is offered only while waiting; hand-back and close only to the holder.
        findViewById<View>(R.id.staff_chat_claim).visibility = if (status == "waiting") View.VISIBLE else View.GONE
        findViewById<View>(R.id.staff_chat_exchange).visibility = if (mine) View.VISIBLE else View.GONE
        findViewById<View>(R.id.staff_chat_close).visibility = if (mine) View.VISIBLE else View.GONE
        // Only the agent who holds the conversation can answer in it.
        findViewById<View>(R.id.staff_chat_input_bar).visibility = if (mine) View.VISIBLE else View.GONE
    }

    private fun pickProduct() {
        // Fetches the product list each time the button is pressed; an empty list only shows a
        // toast.
        call(HttpUrls.KEFU_STAFF_PRODUCTS, JSONObject()) { data ->
            val list = data.optJSONArray("list") ?: JSONArray()
            val products = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            if (products.isEmpty()) {
                showToast("暂无可推荐的商品")
                return@call
            }
            // Each entry shows name and price. The tapped index selects the same product's id for
            // a product message.
            AlertDialog.Builder(this).setTitle("发送商品")
                .setItems(products.map { "${it.optString("name")}  ¥${it.optString("price")}" }.toTypedArray()) { _, which ->
                    call(HttpUrls.KEFU_STAFF_SEND, JSONObject().put("message_type", "product").put("product_id", products[which].optInt("id"))) { accept(it) }
                }.show()
        }
    }

    private fun uploadImage(path: String) {
        // Uploads the file first, then sends an image message with the returned url. It does not
        // go through call because the upload is multipart and carries no conversation_id.
        val file = File(path)
        if (!file.exists()) {
            showToast("文件地址有误")
            return
        }
        val params = HttpParams()
        params.putFileParams("file", listOf(file))
        OkGo.post<String>(HttpUrls.KEFU_STAFF_UPLOAD_IMAGE).headers("X-Kefu-Token", staffToken).params(params).tag(this).isMultipart(true)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    // Unlike call, an unreadable reply here shows a toast.
                    val reply = runCatching { JSONObject(response.body()) }.getOrNull() ?: run {
                        showToast("图片上传失败")
                        return
                    }
                    val url = reply.optJSONObject("data")?.optString("url").orEmpty()
                    // 401 is checked before success. Success needs code 1 or 200 and a non-empty
                    // url; otherwise the server's message or a default text is shown.
                    when {
                        reply.optInt("code") == 401 -> returnToLogin()
                        reply.optInt("code") in setOf(1, 200) && url.isNotEmpty() ->
                            call(HttpUrls.KEFU_STAFF_SEND, JSONObject().put("message_type", "image").put("media_url", url)) { accept(it) }
                        else -> showToast(reply.optString("msg").ifBlank { "图片上传失败" })
                    }
                }

                override fun onError(response: Response<String>) {
                    showToast("图片上传失败")
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Only the first selected path is used; a cancelled picker returns another result code
            // and nothing happens.
            BGAPhotoPickerActivity.getSelectedPhotos(data).firstOrNull()?.let { uploadImage(it) }
        }
    }

    private fun returnToLogin() {
        // The session is cleared and the task is replaced by the login screen, so Back cannot
        // return here.
        StaffKefuSession.clear()
        startActivity(Intent(this, StaffKefuLoginAct::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun onStart() {
        super.onStart()
        pageActive = true
        // Removing first keeps a repeated onStart from running two ping loops.
        handler.removeCallbacks(socketPing)
        handler.postDelayed(socketPing, 25000)
        connectSocket()
    }

    override fun onStop() {
        pageActive = false
        // Bumping the generation before closing makes this socket's onClosed and queued messages
        // be ignored, so no reconnect is scheduled for a hidden page.
        socketGeneration++
        handler.removeCallbacks(socketPing)
        socket?.close(1000, "page hidden")
        socket = null
        socketReady = false
        super.onStop()
    }

    override fun onDestroy() {
        pageActive = false
        // Clears the ping loop and any pending reconnect.
        handler.removeCallbacksAndMessages(null)
        // cancel drops the socket at once, without a closing handshake.
        socket?.cancel()
        onCancelRequest()
        super.onDestroy()
    }

    private fun connectSocket() {
        // No second socket while one exists, none while hidden and none without a token.
        if (!pageActive || socket != null || staffToken.isBlank()) return
        // This socket's generation; every callback compares it with the current one.
        val generation = ++socketGeneration
        // A read timeout of 0 disables it, so a quiet socket is not closed between pings.
        val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        socket = client.newWebSocket(Request.Builder().url(HttpUrls.CUSTOMER_SERVICE_WS_URL).build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: okhttp3.Response) {
                // A socket that opens after the page was hidden or the socket was replaced is
                // closed instead of authenticated.
                if (generation != socketGeneration || !pageActive) {
                    ws.close(1000, "stale")
                    return
                }
                // Authenticates as staff; the server's "ready" answer completes the handshake.
                ws.send(JSONObject().put("action", "auth").put("actor_type", "staff").put("token", staffToken).toString())
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Listener callbacks arrive off the main thread, so all state is touched on the UI
                // thread.
                runOnUiThread {
                    if (generation != socketGeneration) return@runOnUiThread
                    val payload = runCatching { JSONObject(text) }.getOrNull() ?: return@runOnUiThread
                    // Unknown actions are ignored. "error" logs out only for codes starting with
                    // KEFU_SESSION, while "force_logout" always does.
                    when (payload.optString("action")) {
                        "ready" -> {
                            socketReady = true
                            reconnecting = false
                            // Messages that came while the socket was down are picked up here.
                            load()
                        }
                        "message" -> payload.optJSONObject("message")?.takeIf { it.optLong("conversation_id") == conversationId }?.let {
                            // Pushes for other conversations are filtered out above; each accepted
                            // message is marked read at once.
                            addMessage(parse(it))
                            markRead()
                        }
                        "conversation" -> payload.optJSONObject("conversation")?.takeIf { it.optLong("id") == conversationId }?.let { applyConversation(it) }
                        "error" -> if (payload.optString("code").startsWith("KEFU_SESSION")) returnToLogin()
                        "force_logout" -> returnToLogin()
                    }
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: okhttp3.Response?) {
                // Only the current socket's failure or close leads to a reconnect attempt.
                runOnUiThread { if (generation == socketGeneration) dropSocket() }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                runOnUiThread { if (generation == socketGeneration) dropSocket() }
            }
        })
    }

    /**
     * Forgets the socket and schedules one reconnect after 3 seconds, unless the page is hidden or
     * finishing, or a reconnect is already queued.
     */
    private fun dropSocket() {
        socket = null
        socketReady = false
        if (!pageActive || reconnecting || isFinishing || isDestroyed) return
        reconnecting = true
        handler.postDelayed({
            reconnecting = false
            // connectSocket checks again that no socket exists, so this cannot open a second one.
            if (pageActive) connectSocket()
        }, 3000)
    }
}
