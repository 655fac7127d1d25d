package com.valtavia.meihe.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 文本处理：WebView 用的 HTML 包装、关键字着色
 */
public class StringUtils {

    /**
     * Wraps an HTML fragment in a page with the given font size (px) and colour; images fit the
     * width of the WebView.
     */
    public static String getHtmlDataSetFontSizeAndColor(String html, int fontSize, String color) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;word-wrap:break-word;font-size:" + fontSize + "px;"
                + (color == null ? "" : "color:" + color + ";")
                + "} img{max-width:100%;height:auto;}</style></head><body>"
                + html + "</body></html>";
    }

    public static String getHtmlDataSetFontSize(String html, int fontSize) {
        return getHtmlDataSetFontSizeAndColor(html, fontSize, null);
    }

    /**
     * Colours every occurrence of keyword in text.
     */
    public static CharSequence findSearch(int color, String text, String keyword) {
        SpannableString spannable = new SpannableString(text);
        if (keyword == null || keyword.isEmpty()) {
            return spannable;
        }
        int index = text.indexOf(keyword);
        while (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), index, index + keyword.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = text.indexOf(keyword, index + keyword.length());
        }
        return spannable;
    }
}
