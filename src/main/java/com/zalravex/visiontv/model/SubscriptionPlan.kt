package com.zalravex.visiontv.model

/**
 * SubscriptionPlan — يمثل خطة اشتراك
 */
data class SubscriptionPlan(
    val id: Int = 0,
    val name: String? = null,
    val price: Double = 0.0,
    val duration_days: Int = 0,
    val ads_level: String? = null,
    val features: String? = null,
    val is_active: Boolean = true
)
