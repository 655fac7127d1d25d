/*
 * TextView that takes the regular-weight Typeface from MediumManager's cache in each of its three
 * constructors.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView in the regular weight.
 */
public class RegularTextView extends AppCompatTextView {

    public RegularTextView(Context context) {
        super(context);
        // Applied after super's attribute handling, so this weight wins over the layout's
        // typeface.
        setTypeface(MediumManager.setFont(context, MediumManager.REGULAR));
    }

    public RegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MediumManager.setFont(context, MediumManager.REGULAR));
    }

    public RegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(MediumManager.setFont(context, MediumManager.REGULAR));
    }
}
