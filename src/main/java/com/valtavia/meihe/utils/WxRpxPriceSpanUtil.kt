/*
 * Converts mini-program style `rpx` sizes, where 750rpx equals the screen width, into dip and
 * builds styled price text as `SpannableStringBuilder` content. `appendPriceSegment` is the shared
 * building block: it appends a currency sign, an integer part and an optional decimal part, and
 * gives each its own color and absolute size span. The other builders combine that segment with
 * labels, brackets or a separator. Every span range starts at `sb.length` as recorded just before
 * its append, so text already in a passed-in builder keeps its own styling.
 */
package com.valtavia.meihe.utils

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 微信小程序式：`rpx` 字号按 **750rpx = 屏宽**，换算为 Android `dip`（最小为 1）。
 */
fun Context.rpxToDip(rpx: Float): Int {
    // Example: a screen 1080px wide at density 3 with rpx 28 gives 1080 × 28 / 750 = 40.32px, then
    // 40.32 / 3 = 13.44, which rounds to 13 dip.
    val dm = resources.displayMetrics
    val px = dm.widthPixels * (rpx / 750f)
    // The result is never below 1, so a tiny rpx value cannot produce a zero-size span.
    return max(1, (px / dm.density).roundToInt())
}

object WxRpxPriceSpanUtil {

    /**
     * 人民币价：￥ + 整数 + .小数，分别使用各自的 rpx 字号；`integerBold` 为 true 时整数部分加粗。
     */
    fun appendPriceSegment(
        ctx: Context,
        sb: SpannableStringBuilder,
        priceFormatted: String,
        color: Int,
        rpxYuan: Float,
        rpxInteger: Float,
        rpxDecimal: Float,
        integerBold: Boolean = false
    ) {
        // `s` marks where the new text starts, so each span covers only the piece just appended;
        // `SPAN_EXCLUSIVE_EXCLUSIVE` stops later appends from taking on these styles.
        var s = sb.length
        sb.append("￥")
        sb.setSpan(ForegroundColorSpan(color), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(AbsoluteSizeSpan(ctx.rpxToDip(rpxYuan), true), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // "12.50" splits into "12" and "50", and "12" stays a single piece. Both ".5" and an empty
        // string leave an empty first piece, which becomes "0". Only the first two pieces are
        // used.
        val parts = priceFormatted.split(".")
        val integer = parts[0].ifEmpty { "0" }
        s = sb.length
        sb.append(integer)
        sb.setSpan(ForegroundColorSpan(color), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(AbsoluteSizeSpan(ctx.rpxToDip(rpxInteger), true), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (integerBold) {
            sb.setSpan(StyleSpan(Typeface.BOLD), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The dot and decimals are added only when there are decimal digits, so "12." renders as
        // ￥12.
        if (parts.size > 1 && parts[1].isNotEmpty()) {
            s = sb.length
            sb.append(".").append(parts[1])
            sb.setSpan(ForegroundColorSpan(color), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(AbsoluteSizeSpan(ctx.rpxToDip(rpxDecimal), true), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** ¥总价 + (折后¥单价/单位) */
    fun buildActivitySpecStockLine(
        ctx: Context,
        priceStr: String,
        unitPriceStr: String,
        unit: String
    ): CharSequence {
        val b = SpannableStringBuilder()
        // This grey is shared by the bracket, the label, the unit price and the unit, so the whole
        // parenthesised part reads as one muted tag.
        val paren = 0xFF4B4B4B.toInt()
        val tagDip = ctx.rpxToDip(24f)
        val s0 = b.length
        appendPriceSegment(ctx, b, priceStr, 0xFF151515.toInt(), 18f, 28f, 22f)
        // `MediumFontSpan` is laid over the whole first price, on top of the per-part color and
        // size spans that `appendPriceSegment` already set.
        b.setSpan(MediumFontSpan(ctx), s0, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.append(" ")
        var s = b.length
        b.append("(")
        b.setSpan(ForegroundColorSpan(paren), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(AbsoluteSizeSpan(tagDip, true), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        s = b.length
        b.append("折后")
        b.setSpan(ForegroundColorSpan(paren), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(AbsoluteSizeSpan(tagDip, true), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The unit price uses the same grey as the bracket text and smaller sizes than the total,
        // so it reads as secondary.
        appendPriceSegment(ctx, b, unitPriceStr, paren, 18f, 24f, 18f)
        s = b.length
        // A finished line looks like "￥12.5 (折后￥2.5/kg)".
        b.append("/").append(unit).append(")")
        b.setSpan(ForegroundColorSpan(paren), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(AbsoluteSizeSpan(tagDip, true), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return b
    }

    /** 购买按钮主价 */
    fun buildBuyButtonPriceSpan(ctx: Context, totalPriceStr: String): CharSequence {
        val b = SpannableStringBuilder()
        appendPriceSegment(ctx, b, totalPriceStr, 0xFFFFFFFF.toInt(), 22f, 34f, 22f)
        return b
    }

    /** 购买按钮后缀：「 | 」+ 去除首尾空白后的文本；文本为空时返回空串 */
    fun buildBuyButtonSuffixSpan(ctx: Context, areaTime: String): CharSequence {
        // The text is trimmed before the empty check, so whitespace-only input returns "" and no "
        // | " separator is shown.
        val t = areaTime.trim()
        if (t.isEmpty()) return ""
        val b = SpannableStringBuilder()
        val c1 = 0xFFFFFFFF.toInt()
        var s = b.length
        b.append(" | ")
        b.setSpan(ForegroundColorSpan(c1), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(AbsoluteSizeSpan(ctx.rpxToDip(20f), true), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        s = b.length
        b.append(t)
        b.setSpan(ForegroundColorSpan(c1), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(AbsoluteSizeSpan(ctx.rpxToDip(24f), true), s, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return b
    }

    /**
     * 在已有内容后追加 ¥整数.小数 尾缀：整数部分使用 `integerSizeDip`（至少为 1），¥ 与小数部分按 20rpx。
     */
    fun appendCarSpecPriceSuffix(
        ctx: Context,
        sb: SpannableStringBuilder,
        priceFormatted: String,
        integerSizeDip: Int,
        color: Int = 0xFF151515.toInt()
    ) {
        // This works like `appendPriceSegment`, except that the integer size comes in already as
        // dip. That size is raised to at least 1, the sign and decimals are fixed at 20rpx, and
        // there is no bold option.
        var s = sb.length
        sb.append("￥")
        sb.setSpan(ForegroundColorSpan(color), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(AbsoluteSizeSpan(ctx.rpxToDip(20f), true), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val parts = priceFormatted.split(".")
        val integer = parts[0].ifEmpty { "0" }
        s = sb.length
        sb.append(integer)
        sb.setSpan(ForegroundColorSpan(color), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(AbsoluteSizeSpan(integerSizeDip.coerceAtLeast(1), true), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (parts.size > 1 && parts[1].isNotEmpty()) {
            s = sb.length
            sb.append(".").append(parts[1])
            sb.setSpan(ForegroundColorSpan(color), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(AbsoluteSizeSpan(ctx.rpxToDip(20f), true), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
