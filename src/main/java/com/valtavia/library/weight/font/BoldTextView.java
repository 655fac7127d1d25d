/*
 * TextView in which each of its three constructors applies the shared bold Typeface from
 * MediumManager.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView in the bold weight.
 */
public class BoldTextView extends AppCompatTextView {

    public BoldTextView(Context context) {
        super(context);
        // Called after super has read the attributes, so an XML textStyle or typeface does not
        // survive.
        setTypeface(MediumManager.setFont(context, MediumManager.BOLD));
    }

    public BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MediumManager.setFont(context, MediumManager.BOLD));
    }

    public BoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(MediumManager.setFont(context, MediumManager.BOLD));
    }
}
