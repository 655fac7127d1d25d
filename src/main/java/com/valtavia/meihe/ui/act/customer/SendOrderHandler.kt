/*
 * Passes an order chosen in the chat UI to the activity's sendOrder.
 */
package com.valtavia.meihe.ui.act.customer

import org.json.JSONObject

internal class SendOrderHandler(
    private val activity: CustomerServiceChatAct
) : (JSONObject) -> Unit {
    override fun invoke(order: JSONObject) {
        activity.sendOrder(order)
    }
}
