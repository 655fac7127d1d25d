/*
 * Builds the limit-purchase texts for the detail page, cart, order and toast from one limit info
 * that may be null. Every builder checks isEnabled first, so a missing or disabled rule gives an
 * empty string. getRemainNum supplies the clamped count that some texts show.
 */
package com.valtavia.meihe.utils

import com.valtavia.meihe.http.resp.ProductDetailsResp

import kotlin.jvm.JvmStatic
import kotlin.math.max

/**
 * 限购信息兼容工具类。
 */
object LimitBuyHelper {
    /**
     * Only an enabled value of exactly 1 counts, and a null info gives false.
     */
    @JvmStatic
    fun isEnabled(info: ProductDetailsResp.LimitBuyInfoResp?): Boolean = info?.enabled == 1

    /**
     * Requires the rule to be enabled and need_login to equal 0.
     */
    @JvmStatic
    fun shouldCheckLocally(info: ProductDetailsResp.LimitBuyInfoResp?): Boolean =
        isEnabled(info) && info?.need_login == 0

    /**
     * A null remain_num becomes 0 and a negative one is clamped to 0, so -3 gives 0.
     */
    @JvmStatic
    fun getRemainNum(info: ProductDetailsResp.LimitBuyInfoResp?): Int = max(0, info?.remain_num ?: 0)

    @JvmStatic
    fun buildDetailText(info: ProductDetailsResp.LimitBuyInfoResp?): String {
        if (!isEnabled(info)) return ""
        val ruleText = info?.rule_text.orEmpty()
        // The remaining count is added only for type 2 with need_login 0. Otherwise the plain rule
        // text is returned.
        if (info == null || info.type != 2 || info.need_login != 0) {
            return ruleText
        }
        val remainText = "剩余${getRemainNum(info)}件"
        // For example, remain_num 5 with blank rule text gives only "剩余5件". Otherwise the two
        // parts are joined with a full-width comma.
        return if (ruleText.isBlank()) remainText else "$ruleText，$remainText"
    }

    @JvmStatic
    fun buildCartText(info: ProductDetailsResp.LimitBuyInfoResp?): String {
        if (!isEnabled(info)) return ""
        val tips = info?.tips.orEmpty()
        // Non-blank tips take priority, and rule_text is the fallback.
        return if (tips.isNotBlank()) tips else (info?.rule_text.orEmpty())
    }

    @JvmStatic
    fun buildOrderText(info: ProductDetailsResp.LimitBuyInfoResp?): String {
        if (!isEnabled(info)) return ""
        return info?.rule_text.orEmpty()
    }

    @JvmStatic
    fun buildToastText(info: ProductDetailsResp.LimitBuyInfoResp?): String {
        if (!isEnabled(info)) return ""
        val tips = info?.tips.orEmpty()
        return if (tips.isNotBlank()) {
            tips
        } else {
            "当前最多可购买${getRemainNum(info)}件"
        }
    }
}
