/*
 * Response model of one order; money and time stay strings, and product may be null.
 */
package com.valtavia.meihe.http.resp

data class CustomerOrder (
    val id: Int,
    val orderNumber: String,
    val payPrice: String,
    val createTime: String,
    val statusText: String,
    val product: CustomerProduct?
)
