/*
 * Hides the edit dialog and empties the typed name for the next opening.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableState

fun closeEditDialog(showEditDialog: MutableState<Boolean>, newCategoryName: MutableState<String>) {
    showEditDialog.value = false
    newCategoryName.value = ""
}
