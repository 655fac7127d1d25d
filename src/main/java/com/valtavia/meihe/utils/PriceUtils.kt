/*
 * Turns a price string into a SpannableString in which the digits after the first dot are shrunk
 * by a relative size span. The dot and the integer part stay at full size.
 */
package com.valtavia.meihe.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan

/**
 * 价格处理工具类
 * 用于处理商品价格的格式化和显示
 */
object PriceUtils {
    
    /**
     * 根据价格字符串，动态改变从小数点开始到结尾的字体大小
     * @param price 价格字符串，如 "21.00" 或 "0.02"
     * @param decimalScale 小数部分的缩放比例，默认0.7（缩小到原来的70%），可以传入0.8等其他值
     * @return SpannableString 处理后的富文本
     */
    fun formatPrice(price: String, decimalScale: Float = 0.7f): SpannableString {
        val spannable = SpannableString(price)
        val dotIndex = price.indexOf(".")
        // No span is added when there is no dot or the dot is the last character, so "21" and
        // "21." stay unchanged. For "0.02", "02" is scaled.
        if (dotIndex != -1 && dotIndex < price.length - 1) {
            // 设置从小数点开始到字符串结尾的字体大小
            spannable.setSpan(
                RelativeSizeSpan(decimalScale),
                dotIndex + 1, // 从小数点后开始（不包含小数点）
                price.length, // 到字符串结尾
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }
}
