/*
 * EditText whose three constructors each apply the bold typeface. The typeface comes from
 * MediumManager's cache, so every instance shares the same Typeface object.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText in the bold weight (password fields).
 */
public class BoldCustomEditText extends AppCompatEditText {

    public BoldCustomEditText(Context context) {
        super(context);
        // Runs after super has applied the XML attributes, so this weight replaces any typeface or
        // textStyle set in the layout.
        setTypeface(MediumManager.setFont(context, MediumManager.BOLD));
    }

    public BoldCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MediumManager.setFont(context, MediumManager.BOLD));
    }

    public BoldCustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(MediumManager.setFont(context, MediumManager.BOLD));
    }
}
