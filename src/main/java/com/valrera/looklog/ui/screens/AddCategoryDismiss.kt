/*
 * Dismiss action for the add-category dialog: it hides the dialog and clears the typed name, so
 * the next open starts empty.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class AddCategoryDismiss(
    private val showAddCategoryDialog: MutableState<Boolean>,
    private val newCategoryText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
                                showAddCategoryDialog.value = false
                                newCategoryText.value = ""
    }
}
