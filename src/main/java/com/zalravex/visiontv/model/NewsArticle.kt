package com.zalravex.visiontv.model

/**
 * NewsArticle — يمثل خبر من التطبيق
 */
data class NewsArticle(
    val id: Int = 0,
    val title: String? = null,
    val message: String? = null,
    val html_content: String? = null,
    val content: String? = null,
    val image: String? = null,
    val date: String? = null
)
