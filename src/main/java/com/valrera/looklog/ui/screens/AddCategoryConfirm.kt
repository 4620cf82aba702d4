/*
 * Confirm action for the add-category dialog: a non-blank name is added through the view model,
 * made the current category, cleared from the field, and the dialog is hidden.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

import com.valrera.looklog.viewmodels.ClosetViewModel

internal class AddCategoryConfirm(
    private val viewModel: ClosetViewModel,
    private val newCategoryText: MutableState<String>,
    private val currentCategory: MutableState<String>,
    private val showAddCategoryDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                                    // A blank or whitespace-only name does nothing, so the dialog
                                    // stays open with its text.
                                    if (newCategoryText.value.isNotBlank()) {
                                        viewModel.addCategory(newCategoryText.value)
                                        currentCategory.value = newCategoryText.value
                                        newCategoryText.value = ""
                                        showAddCategoryDialog.value = false
                                    }
    }
}
