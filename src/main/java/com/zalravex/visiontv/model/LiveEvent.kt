package com.zalravex.visiontv.model

/**
 * LiveEvent — يمثل حدث رياضي مباشر مع معلومات الفريقين والنتيجة
 */

data class LiveEvent(
    val id: Int = 0,
    val title: String? = null,
    val team1_name: String? = null,
    val team1_logo: String? = null,
    val team1_score: Int? = null,
    val team2_name: String? = null,
    val team2_logo: String? = null,
    val team2_score: Int? = null,
    val event_date: String? = null,
    val channel_id: Int = 0,
    val channel_name: String? = null,
    var stream_url: String? = null,
    val stream_type: String? = null,
    val quality: String? = null,
    val status: Int = 2,
    var servers: List<ChannelServer>? = null
)
