package com.torrator.qingyan.bean

/**
 * The memory list of a source and whether memory is switched on.
 */
data class ResMemoryItem(
    val memory_status: Boolean = false,
    val memory_list: List<ItemMemoryBean> = listOf()
)
