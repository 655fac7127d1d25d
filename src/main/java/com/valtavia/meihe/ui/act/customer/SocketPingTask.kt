/*
 * Pings the socket every 25 seconds by reposting itself on the activity's handler.
 */
package com.valtavia.meihe.ui.act.customer

import org.json.JSONObject

class SocketPingTask(
    private val activity: CustomerServiceChatAct
) : Runnable {
    override fun run() {
        // Returning without reposting ends the loop once the page is inactive.
        if (!activity.pageActive) return
        if (activity.socketReady) activity.socket?.send(JSONObject().put("action", "ping").toString())
        activity.handler.postDelayed(this, 25000)
    }
}
