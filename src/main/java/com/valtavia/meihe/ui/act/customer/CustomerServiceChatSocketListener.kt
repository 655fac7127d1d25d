/*
 * Connects an OkHttp WebSocket's callbacks to the chat activity and reads and writes the
 * activity's socket fields. When the socket opens, the listener stores it and sends an auth
 * message with the token, user id and conversation id. Text messages go to the activity's
 * handleSocket on the UI thread. On failure or close, it clears the socket, marks it not ready,
 * stops the ping task and, while the page is active, schedules a reconnect.
 */
package com.valtavia.meihe.ui.act.customer

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// Events from a socket whose generation is no longer current are ignored.
class CustomerServiceChatSocketListener(
    private val generation: Long,
    private val activity: CustomerServiceChatAct
) : WebSocketListener() {
    override fun onOpen(ws: WebSocket, response: Response) {
        // If the socket has been superseded or the page is inactive, the new socket is closed with
        // code 1000 and the activity never adopts it.
        if (generation != activity.socketGeneration || !activity.pageActive) { ws.close(1000, "stale"); return }
        activity.socket = ws
        ws.send(JSONObject().put("action", "auth").put("actor_type", "user").put("token", activity.token).put("user_id", activity.uId).put("conversation_id", activity.conversationId).toString())
    }
    /**
     * The generation is checked again inside the posted block because a newer socket may be
     * created before the block runs.
     */
    override fun onMessage(ws: WebSocket, text: String) { activity.runOnUiThread { if (generation == activity.socketGeneration) activity.handleSocket(text) } }
    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        activity.runOnUiThread {
            if (generation != activity.socketGeneration) return@runOnUiThread
            activity.socket = null; activity.socketReady = false; activity.handler.removeCallbacks(activity.socketPing)
            if (activity.pageActive) { activity.updateStatus("正在重连…"); activity.scheduleReconnect() }
        }
    }
    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        activity.runOnUiThread {
            if (generation != activity.socketGeneration) return@runOnUiThread
            activity.socket = null; activity.socketReady = false; activity.handler.removeCallbacks(activity.socketPing)
            // Unlike onFailure, this shows no status text, and it also skips the reconnect once
            // the activity is finishing.
            if (activity.pageActive && !activity.isFinishing) activity.scheduleReconnect()
        }
    }
}
