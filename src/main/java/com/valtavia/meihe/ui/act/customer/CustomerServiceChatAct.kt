/*
 * Runs the customer's side of a support chat through HTTP posts and a WebSocket. initData calls
 * ensure, which sets the conversation, loads the newest history, fetches quick replies for a
 * product card and only then connects the socket, because connectSocket needs a conversation id.
 * Text, images, orders, products and card replies are all sent through post, and accept merges
 * each reply. Socket frames add incoming messages and changes to the conversation's state. shown
 * mirrors the adapter so messages can be de-duplicated and paged by id, while pageActive,
 * socketGeneration and handler tie the socket to onStart and onStop.
 */
package com.valtavia.meihe.ui.act.customer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseCallback
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.customer.CustomerMessageAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.CustomerMessage
import com.valtavia.meihe.http.resp.CustomerOrder
import com.valtavia.meihe.http.resp.CustomerProduct
import com.valtavia.meihe.http.resp.CustomerReply
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.shop.ShopSearchAct
import com.valtavia.meihe.ui.act.shop.order.OrderDetailsAct
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The customer's chat with customer service. Opened from the member tab without extras, or from a
 * product page with product_id, product_name, product_image, product_price and product_sales: that
 * product is then shown as a card at the end of the history, with its quick replies.
 */
class CustomerServiceChatAct : ProAct() {
    companion object {
        /**
         * Request code that onActivityResult matches to pick up the photo chosen for upload.
         */
        private const val RC_CHOOSE_PHOTO = 1

        /** A message of either side's replies; mineOverride is left null on the customer's side. */
        fun parseMessage(o: JSONObject, mineOverride: Boolean? = null): CustomerMessage = CustomerMessage(
            o.optLong("id"),
            o.optLong("conversation_id"),
            o.optString("sender_type"),
            o.optString("sender_name"),
            o.optString("sender_avatar"),
            o.optString("message_type"),
            o.optString("content"),
            o.optString("media_url"),
            o.optString("create_time"),
            o.optJSONObject("product")?.let { parseProduct(it) },
            o.optJSONObject("order")?.let { order ->
                CustomerOrder(order.optInt("id"), order.optString("order_number"), order.optString("pay_price"),
                    order.optString("create_time"), order.optString("status_text"), order.optJSONObject("product")?.let { parseProduct(it) })
            },
            mineOverride
        )

        /**
         * Missing keys fall back to org.json defaults, 0 from optInt and an empty string from
         * optString, so a partial product still builds; price, original price and sales stay
         * strings as sent.
         */
        fun parseProduct(o: JSONObject): CustomerProduct = CustomerProduct(o.optInt("id"), o.optString("name"), o.optString("image"),
            o.optString("price"), o.optString("original_price"), o.optString("sales"), o.optString("service"))
    }

    /**
     * Zero until a conversation payload sets it. send, sendOrder, card replies, loadHistory,
     * markRead and connectSocket all return early while it is not positive.
     */
    var conversationId = 0L
    var socket: WebSocket? = null
    /**
     * Set when the server's ready frame arrives and cleared in onStop.
     */
    var socketReady = false
    // Bumped whenever a socket is opened or dropped, so callbacks from older sockets are ignored
    var socketGeneration = 0L
    /**
     * True only between onStart and onStop; connectSocket and scheduleReconnect do nothing while
     * it is false, so a hidden page opens no socket.
     */
    var pageActive = false
    /**
     * Bound to the main looper, so the ping task and delayed reconnects run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 25 seconds after each ready frame and removed in onStop and onDestroy.
     */
    val socketPing = SocketPingTask(this)
    var orderDialog: Dialog? = null
    /**
     * Backing array given to the order sheet; openOrders swaps in a fresh one each time the sheet
     * opens.
     */
    var orderResults = JSONArray()
    var orderHasMore = false
    var orderLoading = false
    /**
     * Back to 1 on a new search and raised by one for each appended page.
     */
    private var orderPage = 1
    private var orderKeyword = ""
    /**
     * Lets only one delayed reconnect be queued at a time.
     */
    private var reconnecting = false
    private var historyHasMore = false
    private var historyLoading = false
    /**
     * Last conversation state and staff name, read by statusText and, for status, by the queue
     * notice.
     */
    private var status = ""
    private var staffName = ""
    /**
     * Card that exists only on the device, with id -1, added after the history on every full
     * reload so that it stays last.
     */
    private var productCard: CustomerMessage? = null
    // The adapter keeps its own copy; this one tells which messages are shown, for paging.
    private val shown = ArrayList<CustomerMessage>()
    private lateinit var adapter: CustomerMessageAdapter
    private lateinit var messageList: RecyclerView
    private lateinit var input: EditText

    override fun getLayoutId(): Int = R.layout.act_customer_service_chat

    override fun init() {
        setTitle("在线客服")
        input = findViewById(R.id.customer_input)
        // Taps inside messages come back as an action string plus the message and are dispatched
        // in onMessageAction.
        adapter = CustomerMessageAdapter { action, message -> onMessageAction(action, message) }
        messageList = findViewById(R.id.customer_message_list)
        // stackFromEnd keeps a short conversation against the bottom, next to the input, as chats
        // usually look.
        messageList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messageList.adapter = adapter
        // extras can be null when the page opens without extras; the fallback of 0 means no
        // product card.
        val productId = intent.extras?.getInt("product_id", 0) ?: 0
        if (productId > 0) {
            // extras cannot be null here, because productId was read from it and is positive.
            val extras = intent.extras!!
            // The card is only shown here; "咨询" sends it into the conversation.
            productCard = CustomerMessage(-1, 0, "system", "", "", "product", "", "", "",
                CustomerProduct(productId, extras.getString("product_name", ""), extras.getString("product_image", ""),
                    extras.getString("product_price", ""), "", extras.getString("product_sales", ""), ""))
        }
    }

    override fun initListener() {
        // The raw text is passed on; sendText rejects blank input and trims the rest.
        findViewById<View>(R.id.customer_send).setOnClickListener { sendText(input.text.toString()) }
        findViewById<View>(R.id.customer_image).setOnClickListener {
            // The picker allows one photo; the result comes back through onActivityResult under
            // RC_CHOOSE_PHOTO.
            startActivityForResult(BGAPhotoPickerActivity.IntentBuilder(this).maxChooseCount(1).selectedPhotos(null)
                .pauseOnScroll(false).build(), RC_CHOOSE_PHOTO)
        }
        findViewById<View>(R.id.customer_send_order).setOnClickListener { openOrders() }
        findViewById<View>(R.id.customer_logistics).setOnClickListener { openLogistics() }
        messageList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // dy is negative only on scrolls toward the top; loadHistory's own flags drop repeats
            // while a page is loading or when no older page is left.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Reaching the top loads the page before the oldest message shown.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadHistory(true)
            }
        })
    }

    override fun initData() {
        ensure()
    }

    /**
     * Builds a new map on every call, so callers can add keys without affecting other requests.
     */
    private fun params(): HashMap<String, String> = hashMapOf("uid" to uId.toString(), "token" to token)

    /**
     * Shared request wrapper: any code other than 200 shows msg and stops, otherwise data is
     * handed to onData, or an empty object when data is absent.
     */
    private fun post(url: String, params: Map<String, String>, onData: (JSONObject) -> Unit) {
        onRequestAction(url, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val body = JSONObject(response)
                if (body.optInt("code") != 200) {
                    showToast(msg)
                    return
                }
                onData(body.optJSONObject("data") ?: JSONObject())
            }
        })
    }

    /** Opens this customer's conversation, or the one still going on. */
    private fun ensure() {
        // Order matters: the conversation is applied first, because loadHistory and connectSocket
        // both return early without an id.
        post(HttpUrls.CUSTOMER_SERVICE_ENSURE, params()) { data ->
            applyConversation(data.optJSONObject("conversation") ?: JSONObject())
            loadHistory(false)
            // Quick replies are fetched only when a product card came in through the intent.
            productCard?.product?.let { product ->
                post(HttpUrls.CUSTOMER_SERVICE_CARD_REPLIES, params().apply { put("product_id", product.id.toString()) }) { replies ->
                    val list = replies.optJSONArray("list") ?: JSONArray()
                    // mapNotNull skips entries that are not JSON objects.
                    adapter.setReplies((0 until list.length()).mapNotNull { list.optJSONObject(it) }
                        .map { CustomerReply(it.optInt("id"), it.optString("title"), it.optInt("product_id")) })
                }
            }
            connectSocket()
        }
    }

    /** Refreshes the conversation's state and the latest messages, e.g. after the socket reconnected. */
    private fun refreshCurrent() {
        // Unlike ensure, a reply without a conversation leaves the current state and list
        // untouched.
        post(HttpUrls.CUSTOMER_SERVICE_CURRENT, params()) { data ->
            val conversation = data.optJSONObject("conversation") ?: return@post
            applyConversation(conversation)
            loadHistory(false)
        }
    }

    /**
     * Every conversation payload, whether from ensure, current, a send reply or a socket frame,
     * passes through here, so the id, queue notice and status banner change together.
     */
    private fun applyConversation(conversation: JSONObject) {
        conversationId = conversation.optLong("id")
        status = conversation.optString("status")
        staffName = conversation.optJSONObject("staff")?.optString("name").orEmpty()
        // The queue notice shows only while the status is waiting.
        adapter.setQueueVisible(status == "waiting")
        updateStatus(statusText())
    }

    /**
     * Example: status active with an empty staff name gives 客服正在为您服务; an unknown status gives
     * empty text, which makes updateStatus hide the banner.
     */
    private fun statusText(): String = when (status) {
        "waiting" -> "正在为您接入客服，请稍候"
        "active" -> "${staffName.ifEmpty { "客服" }}正在为您服务"
        "closed" -> "会话已结束，发送消息可再次咨询"
        else -> ""
    }

    fun updateStatus(text: String) {
        findViewById<TextView>(R.id.customer_status).apply {
            this.text = text
            // The banner takes no space when there is nothing to say.
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** Without older, loads the newest page and replaces the list (shown ones newer than it stay); with it, the page before the oldest shown. */
    private fun loadHistory(older: Boolean) {
        // Returns without a conversation, while a page is in flight, or on a request for older
        // pages after the last reply gave has_more as false.
        if (conversationId <= 0 || historyLoading || (older && !historyHasMore)) return
        historyLoading = true
        val params = params().apply { put("conversation_id", conversationId.toString()) }
        // Only positive ids count, so the product card (id -1) is never used as before_id.
        val oldest = shown.firstOrNull { it.id > 0 }
        // An older request made while nothing is shown carries no before_id and so fetches the
        // newest page.
        if (older && oldest != null) params["before_id"] = oldest.id.toString()
        onRequestAction(HttpUrls.CUSTOMER_SERVICE_MESSAGES, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // Read without the code check that post applies; a missing data or list yields an
                // empty page.
                val data = JSONObject(response).optJSONObject("data") ?: JSONObject()
                val list = data.optJSONArray("list") ?: JSONArray()
                val page = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { parseMessage(it) }
                // An absent has_more reads as false, which stops further paging upward.
                historyHasMore = data.optBoolean("has_more")
                if (older) {
                    // shown gains only ids it lacks, while adapter.addItemsAtStart receives the
                    // full page.
                    shown.addAll(0, page.filter { item -> shown.none { it.id == item.id } })
                    adapter.addItemsAtStart(page)
                } else {
                    // Example: shown holds 58 and 61 (61 came by socket) and the newest page holds
                    // 51 to 60; newest is 60, later keeps 61, and shown becomes 51 to 60 followed
                    // by 61. With an empty page newest is 0, so every shown message with a
                    // positive id stays while the card is re-added below.
                    val newest = page.maxOfOrNull { it.id } ?: 0L
                    val later = shown.filter { it.id > newest }
                    shown.clear()
                    shown.addAll(page + later)
                    // Added back last after each reload, so the card always follows the history.
                    productCard?.let { shown.add(it) }
                    adapter.setItems(shown)
                    // Only full reloads jump to the newest message and mark the conversation read;
                    // older pages keep the position.
                    scrollToEnd()
                    markRead()
                }
            }

            override fun onRequestFinish() {
                // Cleared in onRequestFinish rather than on success, so a failed request does not
                // block later loads.
                historyLoading = false
            }
        })
    }

    private fun addMessage(message: CustomerMessage) {
        // The same message can come both in a send reply and in a socket frame; the id check keeps
        // it from showing twice.
        if (shown.any { it.id == message.id }) return
        shown.add(message)
        adapter.addItem(message)
        scrollToEnd()
    }

    private fun scrollToEnd() {
        // The guard keeps an empty list from scrolling to position -1.
        if (adapter.itemCount > 0) messageList.scrollToPosition(adapter.itemCount - 1)
    }

    private fun markRead() {
        if (conversationId <= 0) return
        post(HttpUrls.CUSTOMER_SERVICE_READ, params().apply { put("conversation_id", conversationId.toString()) }) { }
    }

    private fun sendText(text: String) {
        // Blank input is refused with a toast; the input box is cleared only after the server has
        // accepted the text.
        if (text.isBlank()) {
            showToast("请输入消息内容")
            return
        }
        send(hashMapOf("message_type" to "text", "content" to text.trim())) { input.setText("") }
    }

    private fun send(fields: Map<String, String>, onSent: () -> Unit = {}) {
        // Does nothing until a conversation exists, so sends made before ensure has answered are
        // dropped.
        if (conversationId <= 0) return
        post(HttpUrls.CUSTOMER_SERVICE_SEND, params().apply { put("conversation_id", conversationId.toString()); putAll(fields) }) { data ->
            onSent()
            accept(data)
        }
    }

    /** A reply carrying the sent message and the conversation it is now in. */
    private fun accept(data: JSONObject) {
        // The conversation is applied before any message is added; message and list may both be
        // present, and addMessage drops ids already shown.
        data.optJSONObject("conversation")?.let { applyConversation(it) }
        data.optJSONObject("message")?.let { addMessage(parseMessage(it)) }
        val list = data.optJSONArray("list") ?: return
        for (index in 0 until list.length()) list.optJSONObject(index)?.let { addMessage(parseMessage(it)) }
    }

    private fun uploadImage(path: String) {
        val file = File(path)
        if (!file.exists()) {
            showToast("文件地址有误")
            return
        }
        showLoading("")
        val params = HttpParams()
        params.putFileParams("file", listOf(file))
        // Unlike the other requests, uid and token go in the query string, and the file is sent as
        // the multipart field named file.
        OkGo.post<String>(HttpUrls.CUSTOMER_SERVICE_UPLOAD_IMAGE + "?uid=" + uId + "&token=" + token).params(params).tag(this).isMultipart(true)
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    // A body that is not JSON counts as a failed upload instead of throwing.
                    val body = runCatching { JSONObject(response.body()) }.getOrNull() ?: run {
                        showToast("图片上传失败")
                        return
                    }
                    val url = body.optJSONObject("data")?.optString("url").orEmpty()
                    // The image message is sent only for code 200 with a non-empty url; otherwise
                    // the server's msg is shown, or a default text when msg is blank.
                    if (body.optInt("code") == 200 && url.isNotEmpty()) send(hashMapOf("message_type" to "image", "media_url" to url))
                    else showToast(body.optString("msg").ifBlank { "图片上传失败" })
                }

                override fun onError(response: Response<String>) {
                    showToast("图片上传失败")
                }

                override fun onFinish() {
                    // OkGo calls onFinish after success and error alike, so the loading indicator
                    // always goes away.
                    hideLoading()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Only the first path is used, matching the picker's limit of one photo.
            BGAPhotoPickerActivity.getSelectedPhotos(data).firstOrNull()?.let { uploadImage(it) }
        }
    }

    /**
     * Conditions are tried from top to bottom; an action whose condition fails, such as product on
     * a message without a product, does nothing.
     */
    private fun onMessageAction(action: String, message: CustomerMessage) {
        val product = message.product
        when {
            action == "image" -> if (message.mediaUrl.isNotEmpty()) startActivity(BGAPhotoPreviewActivity.IntentBuilder(this).previewPhoto(message.mediaUrl).build())
            (action == "product" || action == "buy") && product != null -> onIntent(ShopDetailsNewAct::class.java, Bundle().apply { putInt("pId", product.id) })
            action == "other_product" -> onIntent(ShopSearchAct::class.java)
            // Sends the card's product into the conversation; the server's reply is merged through
            // send and accept.
            action == "consult" && product != null -> send(hashMapOf("message_type" to "product", "product_id" to product.id.toString()))
            action == "order" && message.order != null -> onIntent(OrderDetailsAct::class.java, Bundle().apply { putInt("orderId", message.order.id) })
            // Example: for the action reply:7 the reply_id sent is 7, together with the product's
            // id.
            action.startsWith("reply:") && product != null -> {
                if (conversationId <= 0) return
                post(HttpUrls.CUSTOMER_SERVICE_SEND_CARD_REPLY, params().apply {
                    put("conversation_id", conversationId.toString())
                    put("reply_id", action.removePrefix("reply:"))
                    put("product_id", product.id.toString())
                }) { accept(it) }
            }
        }
    }

    private fun openOrders() {
        // A new array for each opening, so results from an earlier sheet do not carry over.
        orderResults = JSONArray()
        // The search callback starts over at page 1, and the load-more callback asks for the next
        // page with the last keyword, but only while orderHasMore is true.
        orderDialog = CustomerServiceSheetDialog.showOrders(this, orderResults, SendOrderHandler(this),
            { keyword -> searchOrders(keyword, false) }, { if (orderHasMore) searchOrders(orderKeyword, true) })
        CustomerServiceSheetDialog.setOrdersLoading(orderDialog!!, true)
        searchOrders("", false)
    }

    private fun searchOrders(keyword: String, append: Boolean) {
        // Only appends are dropped while a request is loading; a new search may overlap one still
        // in flight.
        if (orderLoading && append) return
        orderLoading = true
        orderKeyword = keyword
        orderPage = if (append) orderPage + 1 else 1
        val params = params().apply {
            put("keyword", keyword)
            put("page", orderPage.toString())
        }
        // SearchOrdersCallback is told whether to append and gets this activity to write results
        // back.
        onRequestAction(HttpUrls.CUSTOMER_SERVICE_ORDERS, HttpUrls.getRequestBody(params), SearchOrdersCallback(append, this))
    }

    fun sendOrder(order: JSONObject) {
        // Only the order's id is sent; the reply is merged through accept like any other send.
        if (conversationId <= 0) return
        post(HttpUrls.CUSTOMER_SERVICE_SEND_ORDER, params().apply {
            put("conversation_id", conversationId.toString())
            put("order_id", order.optInt("id").toString())
        }) { accept(it) }
    }

    /**
     * The sheet opens empty with a loading state and is filled when the request answers, but only
     * if it is still showing.
     */
    private fun openLogistics() {
        val dialog = CustomerServiceSheetDialog.showLogistics(this, JSONArray(), OpenLogisticsHandler(this))
        CustomerServiceSheetDialog.setLogisticsLoading(dialog, true)
        onRequestAction(HttpUrls.CUSTOMER_SERVICE_LOGISTICS_ORDERS, HttpUrls.getRequestBody(params()), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The ?: fallback gives an empty list when the lookup yields null.
                val list = LogisticsArrayLookup(JSONObject(response).optJSONObject("data") ?: JSONObject())("list") ?: JSONArray()
                if (dialog.isShowing) CustomerServiceSheetDialog.updateLogistics(dialog, list, OpenLogisticsHandler(this@CustomerServiceChatAct))
            }

            override fun onRequestError(response: String) {
                if (dialog.isShowing) CustomerServiceSheetDialog.setLogisticsMessage(dialog, "物流订单加载失败，请重试")
            }
        })
    }

    // ---------------------------------------------------------------- socket

    override fun onStart() {
        super.onStart()
        // Connects each time the page becomes visible; before ensure has answered, connectSocket
        // returns and ensure connects later.
        pageActive = true
        connectSocket()
    }

    override fun onStop() {
        pageActive = false
        // The socket closed below belongs to an old generation, so its onClosed will not reconnect.
        socketGeneration++
        handler.removeCallbacks(socketPing)
        // 1000 is the WebSocket code for a normal close.
        socket?.close(1000, "page hidden")
        // Cleared so that connectSocket opens a new socket on the next onStart.
        socket = null
        socketReady = false
        super.onStop()
    }

    override fun onDestroy() {
        pageActive = false
        // Drops the pending ping and any queued reconnect.
        handler.removeCallbacksAndMessages(null)
        // cancel drops the connection at once, without the closing handshake that close performs.
        socket?.cancel()
        // Pending HTTP requests are cancelled so their callbacks do not reach a destroyed page.
        onCancelRequest()
        super.onDestroy()
    }

    private fun connectSocket() {
        // Until ensure has answered there is no conversation to authenticate for.
        if (!pageActive || socket != null || conversationId <= 0) return
        // The listener keeps this number, so it can tell whether it still belongs to the current
        // socket.
        val generation = ++socketGeneration
        // A read timeout of 0 turns off OkHttp's read timeout, so the client does not drop a
        // socket that is quiet between pings; each connection builds its own client.
        val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
        socket = client.newWebSocket(Request.Builder().url(HttpUrls.CUSTOMER_SERVICE_WS_URL).build(),
            CustomerServiceChatSocketListener(generation, this))
    }

    fun scheduleReconnect() {
        // Waits 3 seconds, then reconnects only if the page is still active; connectSocket itself
        // refuses while a socket is still set.
        if (!pageActive || reconnecting || isFinishing || isDestroyed) return
        reconnecting = true
        handler.postDelayed({
            reconnecting = false
            if (pageActive) connectSocket()
        }, 3000)
    }

    /** One frame from the socket: ready, message, conversation (state changed) or error. */
    fun handleSocket(text: String) {
        // Frames that are not JSON, or that carry an unknown action, are ignored.
        val payload = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (payload.optString("action")) {
            "ready" -> {
                socketReady = true
                // The ping is restarted, not stacked: any pending run is removed before the next
                // one is posted 25000 ms later.
                handler.removeCallbacks(socketPing)
                handler.postDelayed(socketPing, 25000)
                // Messages sent while the socket was down are picked up here.
                refreshCurrent()
            }
            "message" -> payload.optJSONObject("message")?.let {
                val message = parseMessage(it)
                // Frames for another conversation are dropped; this return leaves handleSocket
                // from inside the inline let.
                if (message.conversationId != conversationId) return
                addMessage(message)
                // A message that arrives while the page is open is marked read at once.
                markRead()
            }
            "conversation" -> payload.optJSONObject("conversation")?.let { if (it.optLong("id") == conversationId) applyConversation(it) }
            "error" -> updateStatus(payload.optString("message"))
        }
    }
}
