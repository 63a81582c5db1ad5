/*
 * Wraps a nullable list of PartnerTemplateData, so callers must handle null.
 */
package com.torrator.qingyan.bean.history

data class PartnerTemplateListData(
    val list: List<PartnerTemplateData>? = null
)
