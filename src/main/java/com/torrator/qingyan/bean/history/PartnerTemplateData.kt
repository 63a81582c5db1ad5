/*
 * Seven nullable strings describing a template, with separate icon and icon_dark_night values.
 */
package com.torrator.qingyan.bean.history

data class PartnerTemplateData(
    val claw_type: String? = null,
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val icon_dark_night: String? = null,
    val introduction_page: String? = null,
    val full_description: String? = null
)
