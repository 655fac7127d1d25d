package com.valtavia.meihe.ui.fragment.tab

import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.http.resp.ProductResp

/***
 * description: 商品列表的 TypeToken
 */
internal class ProductListTypeToken : TypeToken<List<ProductResp>?>()
