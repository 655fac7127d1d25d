/*
 * Applies an order search response to the chat activity by replacing or extending its result list,
 * then refreshes the order sheet if it is showing. The loading flag is cleared on both success and
 * error.
 */
package com.valtavia.meihe.ui.act.customer

import com.valtavia.meihe.callback.IRequestCallback
import org.json.JSONArray
import org.json.JSONObject

class SearchOrdersCallback(
    private val append: Boolean,
    private val activity: CustomerServiceChatAct
) : IRequestCallback {
    override fun onRequestSuccess(msg: String, response: String) {
        val data = JSONObject(response ?: "{}").optJSONObject("data") ?: JSONObject()
        val list = data.optJSONArray("list") ?: JSONArray()
        // In append mode, each new item is copied into the existing array; otherwise the response
        // array replaces it outright.
        if (append) for (index in 0 until list.length()) activity.orderResults.put(list.opt(index)) else activity.orderResults = list
        // Without has_more, a page of 20 or more items counts as having more. For example, 20
        // items gives true and 19 gives false.
        activity.orderHasMore = data.optBoolean("has_more", list.length() >= 20)
        activity.orderDialog?.takeIf { it.isShowing }?.let { CustomerServiceSheetDialog.updateOrders(it, activity.orderResults, SendSearchedOrderHandler(activity)) }
        activity.orderLoading = false
    }
    override fun onRequestError(response: String) {
        activity.orderLoading = false
        if (activity.orderDialog?.isShowing == true) CustomerServiceSheetDialog.setOrdersMessage(activity.orderDialog!!, "订单搜索失败，请重试")
    }
    override fun onRequestFinish() = super.onRequestFinish()
}
