/*
 * Captures a nullable list-of-nullable-BrandResp type for Gson's generic deserialization.
 */
package com.valtavia.meihe.ui.fragment.tab

import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.http.resp.BrandResp

class ChildListTypeToken : TypeToken<MutableList<BrandResp?>?>()
