/*
 * Opens the order logistics screen for a logistics JSON object, copying its order id, logistics
 * id, title and tracking number into the bundle.
 */
package com.valtavia.meihe.ui.act.customer

import android.os.Bundle
import com.valtavia.meihe.ui.act.shop.order.OrderLogisticsAct
import org.json.JSONObject

internal class OpenLogisticsHandler(
    private val activity: CustomerServiceChatAct
) : (JSONObject) -> Unit {
    override fun invoke(logistics: JSONObject) {
        val bundle = Bundle()
        // Each field reads a primary key and falls back to an alternate key. For example, with no
        // order_id but id 7, orderId is 7; with neither key, it is 0.
        bundle.putInt("orderId", logistics.optInt("order_id", logistics.optInt("id")))
        bundle.putInt("wuliuId", logistics.optInt("wuliu_id", logistics.optInt("logistics_id")))
        bundle.putString("logisticsTitle", logistics.optString("logistics_title", logistics.optString("title")))
        bundle.putString("logisticsCode", logistics.optString("wuliu_number", logistics.optString("tracking_number")))
        activity.onIntent(OrderLogisticsAct::class.java, bundle)
    }
}
