// Stand-in for Android-PickerView's TimePickerBuilder: collects a time picker's settings and builds it.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.graphics.Color;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    private final Context mContext;
    private final OnTimeSelectListener mListener;
    private boolean[] mType = {true, true, true, false, false, false};
    private Calendar mDate;
    private Calendar mStart;
    private Calendar mEnd;
    private int mSubmitColor = Color.parseColor("#057DFF");
    private int mCancelColor = Color.parseColor("#057DFF");
    private int mTextColorCenter = Color.parseColor("#2A2A2A");

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** Which of year, month, day, hour, minute, second get a wheel. */
    public TimePickerBuilder setType(boolean[] type) {
        mType = type;
        return this;
    }

    /** The picker always shows in its own dialog. */
    public TimePickerBuilder isDialog(boolean isDialog) {
        // Ignores the flag, unlike Android-PickerView, where false shows the picker at the bottom
        // of the activity's window instead of in a dialog.
        return this;
    }

    public TimePickerBuilder setSubmitColor(int color) {
        mSubmitColor = color;
        return this;
    }

    public TimePickerBuilder setCancelColor(int color) {
        mCancelColor = color;
        return this;
    }

    /** The wheels draw the platform's divider; its colour is not changed. */
    public TimePickerBuilder setDividerColor(int color) {
        // Ignores the colour, unlike Android-PickerView, where it sets the wheels' divider line
        // colour.
        return this;
    }

    public TimePickerBuilder setTextColorCenter(int color) {
        mTextColorCenter = color;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        mDate = date;
        return this;
    }

    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        mStart = startDate;
        mEnd = endDate;
        return this;
    }

    /** The wheels fade their outer rows themselves. */
    public TimePickerBuilder isAlphaGradient(boolean isAlphaGradient) {
        return this;
    }

    public TimePickerView build() {
        Calendar start = mStart;
        if (start == null) {
            start = Calendar.getInstance();
            start.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        }
        Calendar end = mEnd;
        if (end == null) {
            end = Calendar.getInstance();
            end.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        }
        Calendar date = mDate != null ? mDate : Calendar.getInstance();
        return new TimePickerView(mContext, mListener, mType, date, start, end, mSubmitColor, mCancelColor, mTextColorCenter);
    }
}
