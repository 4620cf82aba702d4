/*
 * Applies a rename only when the typed name is usable, otherwise leaving the dialog open.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableState

fun editCategoryConfirmAction(
    onEditCategory: (oldName: String, newName: String) -> Unit,
    newCategoryName: MutableState<String>,
    selectedCategory: MutableState<String>,
    showEditDialog: MutableState<Boolean>
) {
    // Blank input or an unchanged name, e.g. "Shoes" to "Shoes", does nothing.
    if (newCategoryName.value.isNotBlank() && newCategoryName.value != selectedCategory.value) {
        onEditCategory(selectedCategory.value, newCategoryName.value)
        showEditDialog.value = false
        newCategoryName.value = "" // Clear after use
    }
}
