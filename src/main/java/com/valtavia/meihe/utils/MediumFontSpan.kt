/*
 * Applies the typeface returned by MediumManager.setFont(context, 4) to the span's text.
 */
package com.valtavia.meihe.utils

import android.content.Context
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

import com.valtavia.library.weight.font.MediumManager

/**
 * 功 能：设置Spannable局部字体样式
 */
internal class MediumFontSpan(private val context: Context) : MetricAffectingSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.typeface = MediumManager.setFont(context, 4)
    }

    /**
     * Setting the typeface in the measure pass too means widths and wrapping use the same font
     * that is drawn.
     */
    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = MediumManager.setFont(context, 4)
    }
}
