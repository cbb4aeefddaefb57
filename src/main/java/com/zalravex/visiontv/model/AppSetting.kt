/*
 * Holds app-wide settings: maintenance, update prompt details, and screenshot or VPN blocking. The
 * flags default to false and the version code to zero.
 */
package com.zalravex.visiontv.model

data class AppSetting(
    val app_name: String? = null,
    val contact_phone: String? = null,
    val app_maintenance: Boolean = false,
    val update_on_off: Boolean = false,
    val new_app_version_code: Int = 0,
    val update_description: String? = null,
    val update_app_link: String? = null,
    val is_mandatory: Boolean = false,
    val screenshot_block: Boolean = false,
    val vpn_block: Boolean = false
)
