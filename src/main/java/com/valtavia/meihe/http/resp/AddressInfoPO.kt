/*
 * Pairs an id with a title and shows the title in picker views.
 */
package com.valtavia.meihe.http.resp

import com.contrarywind.interfaces.IPickerViewData

data class AddressInfoPO(
  val id: Int,
  val title: String
) : IPickerViewData {

  override fun getPickerViewText(): String {
    return title
  }
}
