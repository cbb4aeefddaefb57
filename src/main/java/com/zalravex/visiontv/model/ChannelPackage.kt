/*
 * Holds one package record; parent_id may be null, and is_active defaults to true.
 */
package com.zalravex.visiontv.model

data class ChannelPackage(
    val id: Int = 0,
    val parent_id: Int? = null,
    val name: String? = null,
    val image: String? = null,
    val sort_order: Int = 0,
    val is_active: Boolean = true
)
