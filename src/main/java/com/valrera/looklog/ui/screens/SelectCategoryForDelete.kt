/*
 * When invoked, marks one category as selected, then sets the flag that opens the delete dialog;
 * it reads no state.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 选中分类并打开删除对话框
 */
internal class SelectCategoryForDelete(
    private val category: String,
    private val selectedCategory: MutableState<String?>,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = category
        showDeleteDialog.value = true
    }
}
