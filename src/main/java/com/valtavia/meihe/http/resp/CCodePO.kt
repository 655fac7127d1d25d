package com.valtavia.meihe.http.resp

/**
 * 三级地址数据类
 */
data class CCodePO(
    val id: Int,
    val title: String,
    val three_list: List<AddressInfoPO>
)
