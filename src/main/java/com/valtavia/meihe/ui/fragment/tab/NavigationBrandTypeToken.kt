package com.valtavia.meihe.ui.fragment.tab

import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.http.resp.BrandResp

/**
 * description:  品牌列表的 TypeToken
 */
internal class NavigationBrandTypeToken : TypeToken<List<BrandResp?>?>()
