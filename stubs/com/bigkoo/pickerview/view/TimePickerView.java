// Stand-in for Android-PickerView's TimePickerView: a bottom dialog with one wheel per field the type
// turns on (year, month, day, hour, minute, second), kept inside the range; 确定 reports the Date.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final String[] UNITS = {"年", "月", "日", "时", "分", "秒"};
    private final OnTimeSelectListener mListener;
    private final Calendar mStart;
    private final Calendar mEnd;
    private final Calendar mDate;
    private final NumberPicker[] mWheels = new NumberPicker[6];

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, Calendar date, Calendar start, Calendar end,
                          int submitColor, int cancelColor, int textColorCenter) {
        super(context, "", submitColor, cancelColor);
        mListener = listener;
        mTextColorCenter = textColorCenter;
        mStart = start;
        mEnd = end;
        mDate = (Calendar) date.clone();
        clampToRange();
        NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                readWheels();
                refreshWheels();
            }
        };
        for (int i = 0; i < 6; i++) {
            if (type == null || (i < type.length && type[i])) {
                final String unit = UNITS[i];
                NumberPicker wheel = addWheel();
                wheel.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        return (value < 10 ? "0" + value : String.valueOf(value)) + unit;
                    }
                });
                wheel.setOnValueChangedListener(onChange);
                mWheels[i] = wheel;
            }
        }
        refreshWheels();
    }

    private void clampToRange() {
        if (mDate.before(mStart)) {
            mDate.setTimeInMillis(mStart.getTimeInMillis());
        } else if (mDate.after(mEnd)) {
            mDate.setTimeInMillis(mEnd.getTimeInMillis());
        }
    }

    private void readWheels() {
        int year = mWheels[0] != null ? mWheels[0].getValue() : mDate.get(Calendar.YEAR);
        int month = mWheels[1] != null ? mWheels[1].getValue() - 1 : mDate.get(Calendar.MONTH);
        int day = mWheels[2] != null ? mWheels[2].getValue() : mDate.get(Calendar.DAY_OF_MONTH);
        Calendar first = (Calendar) mDate.clone();
        first.set(year, month, 1);
        mDate.set(year, month, Math.min(day, first.getActualMaximum(Calendar.DAY_OF_MONTH)));
        for (int i = 3; i < 6; i++) {
            if (mWheels[i] != null) {
                mDate.set(FIELDS[i], mWheels[i].getValue());
            }
        }
        clampToRange();
    }

    private void refreshWheels() {
        int[] min = {mStart.get(Calendar.YEAR), 1, 1, 0, 0, 0};
        int[] max = {mEnd.get(Calendar.YEAR), 12, mDate.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59};
        for (int i = 0; i < 6; i++) {
            NumberPicker wheel = mWheels[i];
            if (wheel != null) {
                wheel.setMinValue(min[i]);
                wheel.setMaxValue(max[i]);
                wheel.setValue(mDate.get(FIELDS[i]) + (i == 1 ? 1 : 0));
            }
        }
    }

    @Override
    protected void onSubmit(View v) {
        readWheels();
        if (mListener != null) {
            mListener.onTimeSelect(mDate.getTime(), v);
        }
    }
}
