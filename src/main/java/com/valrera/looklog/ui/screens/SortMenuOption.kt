package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.SortCriteria
import com.valrera.looklog.model.SortOrder

/**
 * 排序菜单中的一个选项
 */
data class SortMenuOption(
    val displayText: String,
    val criteria: SortCriteria,
    val order: SortOrder
)
