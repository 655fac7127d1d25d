// Stand-in for Android-PickerView's OnOptionsSelectListener: the indexes confirmed in an OptionsPickerView
// (0 for a level that has no items).
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
