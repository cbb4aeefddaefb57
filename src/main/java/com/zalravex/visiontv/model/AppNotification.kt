/*
 * Holds one notification's text, image, send time and action. Every property defaults to zero or
 * null.
 */
package com.zalravex.visiontv.model

data class AppNotification(
    val id: Int = 0,
    val title: String? = null,
    val message: String? = null,
    val image: String? = null,
    val sent_at: String? = null,
    val action_type: String? = null,
    val action_value: String? = null
)
