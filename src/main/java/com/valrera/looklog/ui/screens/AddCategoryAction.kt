/*
 * Adds a category from dialog state when invoked: a non-blank name is sent with the chosen type to
 * the view model. The name, type and dialog flag are then reset, so the next dialog opens empty.
 */
package com.valrera.looklog.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valrera.looklog.model.OutfitCategoryType
import com.valrera.looklog.viewmodels.OutfitViewModel

internal class AddCategoryAction(
    private val viewModel: OutfitViewModel,
    private val newCategoryName: MutableState<String>,
    private val categories: State<List<String>>,
    private val newCategoryType: MutableState<OutfitCategoryType>,
    private val showAddDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only names count as blank, so "  " only logs a warning and leaves the dialog
        // flag and typed input unchanged.
        if (!newCategoryName.value.isBlank()) {
            Log.d("OutfitCategoryMgmt", "Adding new category: ${newCategoryName.value}")
            Log.d("OutfitCategoryMgmt", "Current categories before add: ${categories.value}")
            viewModel.addCategory(newCategoryName.value, newCategoryType.value)
            newCategoryName.value = ""
            newCategoryType.value = OutfitCategoryType.NORMAL
            showAddDialog.value = false
            Log.d("OutfitCategoryMgmt", "Add category call completed")
        } else {
            Log.w("OutfitCategoryMgmt", "Attempted to add blank category name")
        }
    }
}
