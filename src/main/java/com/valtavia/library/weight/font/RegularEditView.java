/*
 * EditText whose constructors all set MediumManager's regular weight (400), reusing one cached
 * Typeface for every instance.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText in the regular weight.
 */
public class RegularEditView extends AppCompatEditText {

    public RegularEditView(Context context) {
        super(context);
        // After super has applied attributes, so any typeface or textStyle from the layout is
        // replaced.
        setTypeface(MediumManager.setFont(context, MediumManager.REGULAR));
    }

    public RegularEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MediumManager.setFont(context, MediumManager.REGULAR));
    }

    public RegularEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(MediumManager.setFont(context, MediumManager.REGULAR));
    }
}
