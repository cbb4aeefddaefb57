package com.zalravex.visiontv.model

/**
 * UserProfile — يمثل ملف تعريف المستخدم
 */
data class UserProfile(
    val id: Int = 0,
    val full_name: String? = null,
    val email: String? = null,
    val plan_name: String? = null,
    val expiry_date: String? = null,
    val profile_image: String? = null
)
