// Stand-in for Android-PickerView's OptionsPickerView: a bottom dialog with up to three linked wheels
// (the second level follows the first, the third the first two); items show getPickerViewText() when they
// are IPickerViewData, else toString(); 确定 reports the chosen indexes.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.Collections;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener mListener;
    private final NumberPicker mWheel1;
    private final NumberPicker mWheel2;
    private final NumberPicker mWheel3;
    private List<? extends T> mOptions1 = Collections.emptyList();
    private List<? extends List<? extends T>> mOptions2;
    private List<? extends List<? extends List<? extends T>>> mOptions3;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title, int submitColor, int cancelColor,
                             int textColorCenter, int contentTextSizeSp) {
        super(context, title, submitColor, cancelColor);
        mListener = listener;
        mTextColorCenter = textColorCenter;
        mContentTextSizeSp = contentTextSizeSp;
        mWheel1 = addWheel();
        mWheel2 = addWheel();
        mWheel3 = addWheel();
        mWheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillLevel2(0);
            }
        });
        mWheel2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillLevel3(0);
            }
        });
    }

    public void setPicker(List<? extends T> options1) {
        setPicker(options1, null, null);
    }

    /** Linked levels: options2.get(i) belongs to options1's item i, options3.get(i).get(j) to options2.get(i)'s item j. */
    public void setPicker(List<? extends T> options1, List<? extends List<? extends T>> options2,
                          List<? extends List<? extends List<? extends T>>> options3) {
        mOptions1 = options1 != null ? options1 : Collections.<T>emptyList();
        mOptions2 = options2;
        mOptions3 = options3;
        setWheelTexts(mWheel1, texts(mOptions1), 0);
        mWheel2.setVisibility(options2 == null ? View.GONE : View.VISIBLE);
        mWheel3.setVisibility(options3 == null ? View.GONE : View.VISIBLE);
        fillLevel2(0);
    }

    private void fillLevel2(int value) {
        if (mOptions2 != null) {
            setWheelTexts(mWheel2, texts(item(mOptions2, mWheel1.getValue())), value);
        }
        fillLevel3(0);
    }

    private void fillLevel3(int value) {
        if (mOptions3 != null) {
            setWheelTexts(mWheel3, texts(item(item(mOptions3, mWheel1.getValue()), mWheel2.getValue())), value);
        }
    }

    private static <E> E item(List<? extends E> lists, int index) {
        return lists == null || index < 0 || index >= lists.size() ? null : lists.get(index);
    }

    private static String[] texts(List<?> items) {
        if (items == null) {
            return new String[0];
        }
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            Object item = items.get(i);
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        return texts;
    }

    private static int index(NumberPicker wheel) {
        return wheel.getVisibility() == View.VISIBLE ? wheel.getValue() : 0;
    }

    @Override
    protected void onSubmit(View v) {
        if (mListener != null) {
            mListener.onOptionsSelect(index(mWheel1), index(mWheel2), index(mWheel3), v);
        }
    }
}
