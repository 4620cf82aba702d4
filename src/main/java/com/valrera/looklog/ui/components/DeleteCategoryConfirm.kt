/*
 * Passes the currently selected name to the delete callback, then hides the confirmation dialog.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableState

fun deleteCategoryConfirmAction(
    onDeleteCategory: (categoryName: String) -> Unit,
    selectedCategory: MutableState<String>,
    showDeleteDialog: MutableState<Boolean>
) {
    onDeleteCategory(selectedCategory.value)
    showDeleteDialog.value = false
}
