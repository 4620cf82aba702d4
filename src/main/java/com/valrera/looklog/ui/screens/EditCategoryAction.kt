package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.OutfitCategoryType
import com.valrera.looklog.viewmodels.OutfitViewModel

private class EditCategoryAction(
    private val viewModel: OutfitViewModel,
    private val newCategoryName: MutableState<String>,
    private val selectedCategory: MutableState<String>,
    private val newCategoryType: MutableState<OutfitCategoryType>,
    private val showEditDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A blank or unchanged name takes the else branch: the category keeps its name and only
        // its type changes.
        if (newCategoryName.value.isNotBlank() && newCategoryName.value != selectedCategory.value) {
            // If name is changing, handle both name and type change
            viewModel.updateCategory(selectedCategory.value, newCategoryName.value)
            // Type is applied under the new name, so this must follow the rename.
            viewModel.updateCategoryType(newCategoryName.value, newCategoryType.value)
        } else {
            // If only type is changing, update just the type
            viewModel.updateCategoryType(selectedCategory.value, newCategoryType.value)
        }
        showEditDialog.value = false
        newCategoryName.value = ""
        newCategoryType.value = OutfitCategoryType.NORMAL
    }
}
