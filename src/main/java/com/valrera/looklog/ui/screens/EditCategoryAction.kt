package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.OutfitCategoryType
import com.valrera.looklog.viewmodels.OutfitViewModel

internal class EditCategoryAction(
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
            viewModel.updateCategoryType(selectedCategory.value, newCategoryType.value)
            // The rename suspends on the database and then moves the old name's type to the new
            // name, so the type is set under the old name first.
            viewModel.updateCategory(selectedCategory.value, newCategoryName.value)
        } else {
            // If only type is changing, update just the type
            viewModel.updateCategoryType(selectedCategory.value, newCategoryType.value)
        }
        showEditDialog.value = false
        newCategoryName.value = ""
        newCategoryType.value = OutfitCategoryType.NORMAL
    }
}
