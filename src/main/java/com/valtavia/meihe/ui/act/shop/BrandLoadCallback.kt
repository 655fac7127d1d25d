/*
 * Loads brand details one id at a time as a chain of requests. Each BrandLoadCallback, on success
 * or on error, requests the next id in missingIds, so the requests run in sequence. Every parsed
 * brand is added to one shared loaded list, and the activity is re-bound after each arrival with a
 * brand list ordered by expectedIds. The original details object is copied each time and never
 * modified.
 */
package com.valtavia.meihe.ui.act.shop

import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import org.json.JSONArray
import org.json.JSONObject

private class BrandLoadCallback(
    private val loadedBrands: MutableList<JSONObject>,
    private val details: JSONObject,
    private val expectedIds: List<String>,
    private val act: ShopDetailsNewAct,
    private val index: Int,
    private val missingIds: List<String>
) : IRequestCallback {
    override fun onRequestSuccess(msg: String, response: String) {
        try {
            val openedBrand = JSONObject(response ?: "").optJSONObject("data")
            if (openedBrand != null) {
                loadedBrands.add(openedBrand)
                // Copies details through its JSON text, so each re-bind starts from the original
                // fields and only brand_list is replaced.
                val result = JSONObject(details.toString())
                val orderedBrands = JSONArray()
                val brandMap = LinkedHashMap<String, JSONObject>().apply {
                    loadedBrands.forEach { brand ->
                        val brandId = brand.optString("id").ifEmpty { brand.optString("brand_id") }.trim()
                        put(brandId, brand)
                    }
                }
                // Order comes from expectedIds, not arrival order. For example, expected ["3","1"]
                // with only brand 1 loaded gives [brand1]; once brand 3 loads too it gives
                // [brand3, brand1]. Loaded ids that are not expected are dropped.
                expectedIds.forEach { brandId ->
                    brandMap[brandId]?.let { orderedBrands.put(it) }
                }

                result.put("brand_list", orderedBrands)
                act.bindDetailBrands(result)
            }
        } catch (_: Exception) {
        }
        // Sits outside the try, so a response that fails to parse still moves the chain on to the
        // next id.
        bindDetailBrandsWithCompatibilityLoadNext(
            ids = missingIds,
            act = act,
            loaded = loadedBrands,
            details = details,
            expectedIds = expectedIds,
            index = index + 1
        )
    }

    override fun onRequestError(response: String) {
        bindDetailBrandsWithCompatibilityLoadNext(
            ids = missingIds,
            act = act,
            loaded = loadedBrands,
            details = details,
            expectedIds = expectedIds,
            index = index + 1
        )
    }

    override fun onRequestFinish() {
    }
}

/** Requests brand ids[index] with a BrandLoadCallback for the next step; stops after the last id. */
private fun bindDetailBrandsWithCompatibilityLoadNext(
    ids: List<String>,
    act: ShopDetailsNewAct,
    loaded: MutableList<JSONObject>,
    details: JSONObject,
    expectedIds: List<String>,
    index: Int
) {
    // Ends the chain after the last id; an empty ids list sends no request at all.
    if (index >= ids.size) return
    val body = HashMap<String, String>()
    body["id"] = ids[index]
    body["form"] = "1"
    // The callback gets this index and requests index + 1 when it finishes.
    act.onRequestAction(HttpUrls.SHOP_PRODUCT_BRAND_DETAIL, HttpUrls.getRequestBody(body),
        BrandLoadCallback(loaded, details, expectedIds, act, index, ids))
}
