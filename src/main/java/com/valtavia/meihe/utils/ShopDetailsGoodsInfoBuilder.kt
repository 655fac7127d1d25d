/*
 * Serialises one cart entry into the goods_info JSON string read by the product detail screen,
 * writing a fixed set of keys onto a single JSONObject. Nullable strings are written as empty
 * strings and nullable lists as empty arrays, so most keys are present even when cart data is
 * sparse. Limit-purchase data uses LimitBuyHelper for its description fallback. The price goes
 * through carDisplayPrice to drop a redundant ".0". combination_display is always an empty array.
 */
package com.valtavia.meihe.utils

import com.google.gson.Gson
import com.valtavia.meihe.http.resp.CarResp
import com.valtavia.meihe.http.resp.ProductDetailsResp

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

/**
 * 将购物车中的商品数据转为商品详情所需的 goods_info JSON 字符串。
 */
object ShopDetailsGoodsInfoBuilder {

    @JvmStatic
    fun fromCarItem(item: CarResp): String {
        return JSONObject().apply {
            put("show_content", item.show_content.orEmpty())
            put("description", item.description.orEmpty())
            put("is_seckill", item.is_seckill)
            put("seckill_price", item.seckill_price)
            put("video", item.video.orEmpty())
            val imgArray = JSONArray()
            // The full image list takes priority. A single imgurl is used only when the list is
            // null or empty, and with neither the array stays empty.
            if (!item.imgList.isNullOrEmpty()) {
                item.imgList!!.forEach { img ->
                    imgArray.put(JSONObject().apply {
                        put("imgurl", img.imgurl.orEmpty())
                    })
                }
            } else if (!item.imgurl.isNullOrEmpty()) {
                imgArray.put(JSONObject().apply {
                    put("imgurl", item.imgurl)
                })
            }
            put("imgList", imgArray)
            put("title", item.title.orEmpty())
            put("new_price", carDisplayPrice(item))
            put("sale_num", item.sale_num)
            put("recently_purchased_head_icon", item.recently_purchased_head_icon.orEmpty())
            put("recently_purchased_diff", item.recently_purchased_diff.orEmpty())
            put("gift_brief", item.gift_brief.orEmpty())
            put("purchaseIconUrl", item.purchaseIconUrl.orEmpty())
            // An explicit limit_buy_desc is kept even when it is empty. Only null falls back to
            // the detail text, which is itself empty when the rule is disabled or missing.
            put("limit_buy_desc", item.limit_buy_desc ?: LimitBuyHelper.buildDetailText(item.limit_buy_info))
            // The limit_buy_info key is left out entirely when the entry has none, unlike brand,
            // which always gets an object.
            item.limit_buy_info?.let { info: ProductDetailsResp.LimitBuyInfoResp ->
                put("limit_buy_info", JSONObject().apply {
                    put("enabled", info.enabled)
                    put("type", info.type)
                    put("type_text", info.type_text.orEmpty())
                    put("limit_num", info.limit_num)
                    put("cycle", info.cycle)
                    put("cycle_text", info.cycle_text.orEmpty())
                    put("rule_text", info.rule_text.orEmpty())
                    put("used_num", info.used_num)
                    put("remain_num", info.remain_num)
                    put("current_num", info.current_num)
                    put("available_num", info.available_num)
                    put("can_buy", info.can_buy)
                    put("tips", info.tips.orEmpty())
                    put("need_login", info.need_login)
                    put("is_new_user", info.is_new_user)
                })
            }
            val giveArray = JSONArray()
            // A null give_info still produces an empty give_info array.
            item.give_info?.forEach { give ->
                giveArray.put(JSONObject().apply {
                    put("id", give.id)
                    put("product_id", give.product_id)
                    put("man_num", give.man_num)
                    put("give_num", give.give_num)
                    put("status", give.status)
                    put("new_price", give.new_price)
                    put("unit", give.unit.orEmpty())
                })
            }
            put("give_info", giveArray)
            put("article_id", item.article_id)
            put("explain_id", item.explain_id)
            put("params", item.params == null)
            put("brand", JSONObject().apply {
                // Without a brand, an object with id 0 and empty strings is written, so brand
                // always carries the same five keys.
                item.brand?.let { brand ->
                    put("id", brand.id)
                    put("title", brand.title.orEmpty())
                    put("icon", brand.icon.orEmpty())
                    put("description", brand.description.orEmpty())
                    put("tags", brand.tags.orEmpty())
                } ?: run {
                    put("id", 0)
                    put("title", "")
                    put("icon", "")
                    put("description", "")
                    put("tags", "")
                }
            })
            put("product_attention_notice", JSONArray().apply {
                item.product_attention_notice?.forEach { notice ->
                    put(JSONObject().apply {
                        put("imgurl", notice.imgurl.orEmpty())
                        // The image's img_id is written under the key id, and the same mapping
                        // applies to content_imgarr below.
                        put("id", notice.img_id.orEmpty())
                        put("img_width", notice.img_width.orEmpty())
                        put("img_height", notice.img_height.orEmpty())
                    })
                }
            })
            put("content_imgarr", JSONArray().apply {
                item.content_imgarr?.forEach { img ->
                    put(JSONObject().apply {
                        put("imgurl", img.imgurl.orEmpty())
                        put("id", img.img_id.orEmpty())
                        put("img_width", img.img_width.orEmpty())
                        put("img_height", img.img_height.orEmpty())
                    })
                }
            })
            put("comment_list", JSONArray().apply {
                item.comment_list?.forEach { comment ->
                    put(JSONObject().apply {
                        put("id", comment.id)
                        put("head_img", comment.head_img.orEmpty())
                        put("username", comment.username.orEmpty())
                        put("create_date_b", comment.create_date_b.orEmpty())
                        put("content", comment.content.orEmpty())
                        // proinfo and imgarr are embedded as JSON text produced by Gson rather
                        // than as nested objects, so readers must parse them again. A null value
                        // becomes the text "null".
                        put("proinfo", Gson().toJson(comment.proinfo))
                        put("imgarr", Gson().toJson(comment.imgarr))
                    })
                }
            })
            put("comment_count", item.comment_count)
            put("combination_display", JSONArray())
        }.toString()
    }

    /**
     * A non-empty new_price_one is returned unchanged. Otherwise the Double new_price is
     * formatted, so 12.0 gives "12", 12.5 gives "12.5" and 0.0 gives "0".
     */
    private fun carDisplayPrice(item: CarResp): String {
        item.new_price_one?.takeIf { it.isNotEmpty() }?.let { return it }
        val p = item.new_price
        if (p == 0.0) return "0"
        // Whole numbers are detected by round-tripping through Long. Values beyond the Long range
        // saturate and fail the comparison, so 1e20 stays "1.0E20", and NaN gives "NaN".
        return if (p == p.toLong().toDouble()) p.toLong().toString() else p.toString()
    }
}
