/*
 * TextView in which each constructor applies MediumManager's heavy weight: 900 on newer systems,
 * plain bold on older ones.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView in the heavy weight.
 */
public class HeavyTextView extends AppCompatTextView {

    public HeavyTextView(Context context) {
        super(context);
        // After super, so this replaces whatever typeface the layout attributes set.
        setTypeface(MediumManager.setFont(context, MediumManager.HEAVY));
    }

    public HeavyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MediumManager.setFont(context, MediumManager.HEAVY));
    }

    public HeavyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(MediumManager.setFont(context, MediumManager.HEAVY));
    }
}
