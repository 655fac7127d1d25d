/*
 * Shows a customer-service staff member the list of conversations, filtered by status tabs, and
 * keeps it current. Four sources trigger a reload: a 30-second HTTP refresh, a 30-second
 * heartbeat, the user's own tab clicks, and events from a WebSocket. The order of setup is fixed:
 * init builds the list and tabs, initData checks the session, and onStart starts the timers and
 * opens the socket. onStop, logout and onDestroy tear these down again. The flags pageActive,
 * socketReady and reconnecting, plus socketGeneration, decide whether queued runnables and late
 * socket callbacks still act.
 */
package com.valtavia.meihe.ui.act.customer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.http.HttpUrls
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class StaffKefuAct : ProAct() {
    /**
     * Read from StaffKefuSession in init; initData sends the user back to login if the token is
     * blank or the id is zero or less.
     */
    private lateinit var staffToken: String
    private var staffId = 0
    /**
     * Sent as "status" in every list request; tab clicks set it to all, waiting, active or closed.
     */
    private var filter = "all"
    /**
     * Shared with the adapter; load clears and refills this same list in place so the adapter sees
     * the new rows.
     */
    private val rows = arrayListOf<StaffConversation>()
    private lateinit var adapter: StaffConversationAdapter
    /**
     * Non-null from the start of a connection until it is dropped, not only once authenticated;
     * connectSocket will not open a second socket while this is set.
     */
    private var socket: WebSocket? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True between onStart and onStop; every runnable checks it and stops re-posting itself once
     * it is false.
     */
    private var pageActive = false
    /**
     * Set only when the server answers "ready" after auth; pings go out only while it is true.
     */
    private var socketReady = false
    /**
     * Keeps a second reconnect timer from being queued while one is pending.
     */
    private var reconnecting = false
    // Bumped whenever a socket is opened or dropped, so callbacks from older sockets are ignored
    private var socketGeneration = 0L
    /**
     * First run is 25 s after onStart, then every 25 s; dropSocket removes it.
     */
    private val socketPing = object : Runnable {
        override fun run() {
            if (!pageActive) return
            if (socketReady) socket?.send(JSONObject().put("action", "ping").toString())
            handler.postDelayed(this, 25000)
        }
    }
    /**
     * Posted with no delay in onStart, so a silent reload happens at once and then every 30 s.
     */
    private val refresh = object : Runnable {
        override fun run() {
            if (!pageActive || isFinishing || isDestroyed) return
            load(false)
            handler.postDelayed(this, 30000)
        }
    }
    private val heartbeat = object : Runnable {
        override fun run() {
            if (!pageActive) return
            // A success code of 1 or 200 triggers a silent reload and 401 returns to login; other
            // codes, unparsable bodies and network errors are ignored.
            OkGo.post<String>(HttpUrls.KEFU_STAFF_HEARTBEAT).headers("X-Kefu-Token", staffToken)
                .upJson(JSONObject()).tag(this@StaffKefuAct).execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>) {
                        val body = runCatching { JSONObject(response.body()) }.getOrNull() ?: return
                        val code = body.optInt("code")
                        if (code == 1 || code == 200) {
                            load(false)
                        } else if (code == 401) {
                            returnToLogin()
                        }
                    }

                    override fun onError(response: Response<String>) = Unit
                })
            if (socketReady) socket?.send(JSONObject().put("action", "ping").toString())
            handler.postDelayed(this, 30000)
        }
    }

    override fun init() {
        setTitle("客服工作台")
        staffToken = StaffKefuSession.token()
        staffId = StaffKefuSession.staffId()
        // A tap opens the chat screen with the row's id, customer name, status and current staff
        // id.
        adapter = StaffConversationAdapter(rows) { row ->
            onIntent(StaffKefuChatAct::class.java, Bundle().apply {
                putLong("conversation_id", row.id)
                putString("customer_name", row.customerName)
                putString("conversation_status", row.status)
                putInt("current_staff_id", row.currentStaffId)
            })
        }
        findViewById<RecyclerView>(R.id.staff_conversation_list).apply {
            layoutManager = LinearLayoutManager(this@StaffKefuAct)
            adapter = this@StaffKefuAct.adapter
        }
        findViewById<View>(R.id.staff_logout).setOnClickListener { logout() }
        // A tab click restyles the tabs and reloads with errors shown.
        listOf(R.id.staff_tab_all to "all", R.id.staff_tab_waiting to "waiting", R.id.staff_tab_active to "active", R.id.staff_tab_closed to "closed").forEach { (id, value) ->
            findViewById<View>(id).setOnClickListener {
                filter = value
                updateTabs()
                load(true)
            }
        }
        updateTabs()
    }

    override fun initData() {
        // Without a usable session no list request is made.
        if (staffToken.isNullOrBlank() || staffId <= 0) {
            returnToLogin()
            return
        }
        load(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_staff_kefu
    }

    override fun initListener() {
    }
    /**
     * showError is true for user-driven loads (first load, tab clicks) and false for polling and
     * socket events, so background failures stay silent.
     */
    private fun load(showError: Boolean) {
        if (staffToken.isNullOrBlank()) return
        OkGo.post<String>(HttpUrls.KEFU_STAFF_CONVERSATIONS).headers("X-Kefu-Token", staffToken)
            .upJson(JSONObject().put("status", filter)).tag(this).execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    val body = runCatching { JSONObject(response.body()) }.getOrNull() ?: return
                    val code = body.optInt("code")
                    if (code == 401) returnToLogin()
                    // Any code other than 1 or 200 returns here before rows are touched, so the
                    // previous list stays on screen.
                    if (code !in setOf(1, 200)) {
                        if (showError) showToast(body.optString("msg").ifBlank { "会话加载失败" })
                        return
                    }
                    rows.clear()
                    val list = body.optJSONObject("data")?.optJSONArray("list")
                    // A missing list leaves rows empty and shows the empty text; array entries
                    // that are not objects are skipped.
                    repeat(list?.length() ?: 0) { index -> list?.optJSONObject(index)?.let { rows.add(parseRow(it)) } }
                    adapter.notifyDataSetChanged()
                    updateEmpty()
                }

                override fun onError(response: Response<String>) {
                    if (showError) showToast("会话加载失败")
                }
            })
    }

    private fun parseRow(o: JSONObject): StaffConversation {
        // A missing nested object becomes an empty one, so the opt reads fall back to empty
        // strings and zeros.
        val user = o.optJSONObject("user") ?: JSONObject()
        val staff = o.optJSONObject("staff") ?: JSONObject()
        val last = o.optJSONObject("last_message") ?: JSONObject()
        val lastType = last.optString("message_type")
        // Text previews collapse runs of whitespace and keep 60 characters; for example "hi\n\n
        // there" becomes "hi there".
        val preview = when (lastType) {
            "image" -> "[图片]"
            "product" -> "[商品咨询]"
            "order" -> "[订单信息]"
            else -> last.optString("content").ifBlank { "暂无消息" }.replace(Regex("\\s+"), " ").take(60)
        }
        return StaffConversation(
            o.optLong("id"),
            user.optString("name").ifBlank { "客户" },
            user.optString("avatar"),
            o.optString("status"),
            preview,
            o.optInt("unread_staff"),
            o.optInt("current_staff_id"),
            staff.optString("name")
        )
    }

    private fun updateTabs() {
        listOf(R.id.staff_tab_all to "all", R.id.staff_tab_waiting to "waiting", R.id.staff_tab_active to "active", R.id.staff_tab_closed to "closed").forEach { (id, value) ->
            findViewById<TextView>(id).also {
                // The tab matching filter gets the first colour in bold, and every other tab gets
                // the second in normal weight.
                it.setTextColor(if (filter == value) 0xFF009f9e.toInt() else 0xFF708088.toInt())
                it.setTypeface(it.typeface, if (filter == value) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
            }
        }
    }

    private fun updateEmpty() {
        findViewById<TextView>(R.id.staff_empty).apply {
            visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            text = "暂无会话"
        }
    }

    private fun logout() {
        // pageActive is cleared and the generation bumped first, so queued runnables and callbacks
        // from the closing socket do nothing.
        pageActive = false
        socketGeneration++
        handler.removeCallbacksAndMessages(null)
        socket?.close(1000, "logout")
        socket = null
        socketReady = false
        onCancelRequest()
        StaffKefuSession.clear()
        // Both outcomes of the logout request are ignored; the screen moves on without waiting for
        // it.
        if (!staffToken.isNullOrBlank()) OkGo.post<String>(HttpUrls.KEFU_STAFF_LOGOUT).headers("X-Kefu-Token", staffToken).upJson(JSONObject()).tag("staff_logout").execute(object : StringCallback() {
            override fun onSuccess(response: Response<String>) = Unit
            override fun onError(response: Response<String>) = Unit
        })
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this screen.
        startActivity(Intent(this, StaffKefuLoginAct::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /**
     * Does not stop timers or the socket itself; finish leads to onStop and onDestroy, which do
     * that.
     */
    private fun returnToLogin() {
        StaffKefuSession.clear()
        startActivity(Intent(this, StaffKefuLoginAct::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun onStart() {
        super.onStart()
        pageActive = true
        // Existing callbacks are removed before posting, so a repeated onStart does not schedule
        // each runnable twice.
        handler.removeCallbacks(refresh)
        handler.removeCallbacks(heartbeat)
        handler.removeCallbacks(socketPing)
        handler.post(refresh)
        handler.post(heartbeat)
        handler.postDelayed(socketPing, 25000)
        connectSocket()
    }

    override fun onStop() {
        pageActive = false
        // With the generation bumped, the onClosed callback of the socket closed below fails its
        // check and schedules no reconnect.
        socketGeneration++
        handler.removeCallbacks(refresh)
        handler.removeCallbacks(heartbeat)
        handler.removeCallbacks(socketPing)
        socket?.close(1000, "page hidden")
        socket = null
        socketReady = false
        super.onStop()
    }

    override fun onDestroy() {
        pageActive = false
        handler.removeCallbacksAndMessages(null)
        // cancel drops the connection at once instead of waiting for a close handshake.
        socket?.cancel()
        onCancelRequest()
        super.onDestroy()
    }

    private fun connectSocket() {
        if (!pageActive || socket != null || staffToken.isNullOrBlank()) return
        // Each connection captures its own generation; any later open or drop makes its callbacks
        // stale.
        val generation = ++socketGeneration
        // A read timeout of 0 means none, so an idle long-lived socket is not cut off by OkHttp.
        val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        socket = client.newWebSocket(Request.Builder().url(HttpUrls.CUSTOMER_SERVICE_WS_URL).build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: okhttp3.Response) {
                // An open that arrives after the page left, or after a newer socket was started,
                // is closed straight away.
                if (generation != socketGeneration || !pageActive) {
                    ws.close(1000, "stale")
                    return
                }
                // Opening alone does not mark the socket usable; the "ready" reply to this auth
                // message does.
                ws.send(JSONObject().put("action", "auth").put("actor_type", "staff").put("token", staffToken).toString())
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Listener callbacks arrive off the main thread, so all state is read and changed
                // on the UI thread.
                runOnUiThread {
                    if (generation != socketGeneration) return@runOnUiThread
                    val payload = runCatching { JSONObject(text) }.getOrNull() ?: return@runOnUiThread
                    when (payload.optString("action")) {
                        "queue_update", "conversation", "message" -> load(false)
                        "ready" -> {
                            socketReady = true
                            reconnecting = false
                            load(false)
                        }
                        "error" -> {
                            val code = payload.optString("code")
                            val message = payload.optString("message")
                            // Session replaced or expired, or a message mentioning "session" or
                            // "other", ends this login; any other error is ignored.
                            if (code == "KEFU_SESSION_REPLACED" || code == "KEFU_SESSION_EXPIRED" || message.contains("session") || message.contains("other")) {
                                returnToLogin()
                            }
                        }
                        "force_logout" -> returnToLogin()
                    }
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: okhttp3.Response?) {
                // Only the current generation's failure or close drops the socket and plans a
                // reconnect.
                runOnUiThread { if (generation == socketGeneration) dropSocket() }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                runOnUiThread { if (generation == socketGeneration) dropSocket() }
            }
        })
    }

    /** A failed or closed socket of the current generation is let go, and a reconnect is planned. */
    private fun dropSocket() {
        socket = null
        socketReady = false
        handler.removeCallbacks(socketPing)
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        // For example, a socket that fails at time t is retried at t+3 s; the flag is cleared when
        // the timer fires and again on "ready".
        if (!pageActive || reconnecting || isFinishing || isDestroyed) return
        reconnecting = true
        handler.postDelayed({
            reconnecting = false
            if (pageActive) connectSocket()
        }, 3000)
    }
}
