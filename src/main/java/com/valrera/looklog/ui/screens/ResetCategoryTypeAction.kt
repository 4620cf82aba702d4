/*
 * Sets the shared category-type state back to NORMAL, the default that the add and edit actions
 * also restore.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.OutfitCategoryType

private class ResetCategoryTypeAction(
    private val newCategoryType: MutableState<OutfitCategoryType>,
) : () -> Unit {
    override fun invoke() {
        newCategoryType.value = OutfitCategoryType.NORMAL
    }
}
