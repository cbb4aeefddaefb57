/*
 * Holds one channel's fields. Only stream_url and servers are var, so they can be reassigned after
 * construction; every other field is fixed once built.
 */
package com.zalravex.visiontv.model

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor on the JVM;
 * nullable fields default to null.
 */
data class Channel(
    val id: Int = 0,
    val package_id: Int = 0,
    val name: String? = null,
    val logo: String? = null,
    var stream_url: String? = null,
    val stream_type: String? = null,
    val drm_scheme: String? = null,
    val drm_license_url: String? = null,
    val header_keys: String? = null,
    val header_values: String? = null,
    val quality: String? = null,
    val is_premium: Boolean = false,
    val status: String? = null,
    val sort_order: Int = 0,
    var servers: List<ChannelServer>? = null
)
