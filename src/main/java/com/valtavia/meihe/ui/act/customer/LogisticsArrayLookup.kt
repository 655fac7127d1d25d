/*
 * Wraps a JSON object as a lookup that returns the array under a key, or null.
 */
package com.valtavia.meihe.ui.act.customer

import org.json.JSONArray
import org.json.JSONObject

internal class LogisticsArrayLookup(
    private val root: JSONObject
) : (String) -> JSONArray? {
    override fun invoke(key: String): JSONArray? = root.optJSONArray(key)
}
