/*
 * EditText that gets the medium-weight Typeface from MediumManager in every constructor. The same
 * cached instance is reused across all views.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText in the medium weight.
 */
public class MediumEditView extends AppCompatEditText {

    public MediumEditView(Context context) {
        super(context);
        // Applied after super reads the XML, so layout-set typefaces are replaced by weight 500.
        setTypeface(MediumManager.setFont(context, MediumManager.MEDIUM));
    }

    public MediumEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MediumManager.setFont(context, MediumManager.MEDIUM));
    }

    public MediumEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(MediumManager.setFont(context, MediumManager.MEDIUM));
    }
}
