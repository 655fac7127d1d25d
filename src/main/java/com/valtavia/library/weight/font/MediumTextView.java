/*
 * TextView that applies the cached medium-weight Typeface from MediumManager in each of its three
 * constructors.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView in the medium weight.
 */
public class MediumTextView extends AppCompatTextView {

    public MediumTextView(Context context) {
        super(context);
        // Placed after super so the weight overrides any typeface given in XML attributes.
        setTypeface(MediumManager.setFont(context, MediumManager.MEDIUM));
    }

    public MediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MediumManager.setFont(context, MediumManager.MEDIUM));
    }

    public MediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(MediumManager.setFont(context, MediumManager.MEDIUM));
    }
}
