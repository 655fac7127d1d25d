/*
 * Captures the generic list-of-BrandResp type so Gson can deserialize it.
 */
package com.valtavia.meihe.ui.fragment.tab

import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.http.resp.BrandResp

class BrandChildListTypeToken : TypeToken<MutableList<BrandResp>>()
