/*
 * Holds one server entry; only stream_url can be reassigned after construction.
 */
package com.zalravex.visiontv.model

data class ChannelServer(
    val name: String? = null,
    var stream_url: String? = null,
    val header_keys: String? = null,
    val header_values: String? = null
)
