/*
 * Closes the add dialog and resets its name to empty and its type to NORMAL, the same values
 * AddCategoryAction sets after a successful add.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.OutfitCategoryType

private class ResetAddDialogAction(
    private val showAddDialog: MutableState<Boolean>,
    private val newCategoryName: MutableState<String>,
    private val newCategoryType: MutableState<OutfitCategoryType>,
) : () -> Unit {
    override fun invoke() {
        showAddDialog.value = false
        newCategoryName.value = ""
        newCategoryType.value = OutfitCategoryType.NORMAL
    }
}
