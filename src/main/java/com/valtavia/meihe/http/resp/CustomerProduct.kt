/*
 * Holds a product's display fields; price, sales and service are all strings.
 */
package com.valtavia.meihe.http.resp

data class CustomerProduct (
    val id: Int,
    val name: String,
    val image: String,
    val price: String,
    val originalPrice: String,
    val sales: String,
    val service: String
)
