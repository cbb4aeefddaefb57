/*
 * Holds one ad's settings. Every property has a default, so any constructor argument can be left
 * out; is_active starts true.
 */
package com.zalravex.visiontv.model

data class Ad(
    val id:Int = 0,
    val type:String? = null,
    val placement:String? = null,
    val provider:String? = null,
    val ad_unit_id:String? = null,
    val content_url:String? = null,
    val redirect_url:String? = null,
    val is_active:Boolean = true,
    val target_plans:String? = null
)
