/*
 * Selects INSPIRATION as the pending category type by writing it to the shared state that the add
 * action later reads.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.OutfitCategoryType

private class SetInspirationCategoryTypeAction(
    private val newCategoryType: MutableState<OutfitCategoryType>,
) : () -> Unit {
    override fun invoke() {
        newCategoryType.value = OutfitCategoryType.INSPIRATION
    }
}
