// Stand-in for Android-PickerView's IPickerViewData: an item that names the text the picker shows for it.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
