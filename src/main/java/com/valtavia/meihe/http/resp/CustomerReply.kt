/*
 * Links a reply's id and title to the numeric id of a product.
 */
package com.valtavia.meihe.http.resp

data class CustomerReply (
    val id: Int,
    val title: String,
    val productId: Int
)
