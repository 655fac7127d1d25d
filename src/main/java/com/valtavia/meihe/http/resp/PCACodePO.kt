/*
 * One entry with id and title, holding a nested CCodePO list in two_list.
 */
package com.valtavia.meihe.http.resp

data class PCACodePO(val id : Int,
                        val title : String,
                        val two_list : List<CCodePO>
)
