/*
 * Passes an order picked from the search results to the activity's sendOrder.
 */
package com.valtavia.meihe.ui.act.customer

import org.json.JSONObject

internal class SendSearchedOrderHandler(
    private val activity: CustomerServiceChatAct
) : (JSONObject) -> Unit {
    override fun invoke(order: JSONObject) { activity.sendOrder(order) }
}
