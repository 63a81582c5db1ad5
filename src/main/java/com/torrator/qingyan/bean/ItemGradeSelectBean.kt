/*
 * Holds one selectable grade option: its display name, numeric id and a mutable selection flag.
 */
package com.torrator.qingyan.bean

data class ItemGradeSelectBean(val name: String, val id: Int, var isSelect: Boolean = false)
