/*
 * When invoked, selects one category and opens the edit dialog with that category's name
 * prefilled.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 选中分类并打开编辑对话框
 */
internal class SelectCategoryForEdit(
    private val category: String,
    private val selectedCategory: MutableState<String?>,
    private val newCategoryName: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = category
        // The editable name starts as the current name, not blank.
        newCategoryName.value = category
        showEditDialog.value = true
    }
}
