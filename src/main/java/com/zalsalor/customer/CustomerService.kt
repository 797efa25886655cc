/*
 * Value type for one service: text fields, a Long color, features.
 */
package com.zalsalor.customer

data class CustomerService(
    val id: String,
    val title: String,
    val summary: String,
    val symbol: String,
    val color: Long,
    val features: List<String>
)
