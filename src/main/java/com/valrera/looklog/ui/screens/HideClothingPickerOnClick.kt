/*
 * Click callback that sets the shared clothing picker visibility flag to false.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

private class HideClothingPickerOnClick(
    private val showClothingPicker: MutableState<Boolean>
) : Function0<Unit> {

    override operator fun invoke() {
        showClothingPicker.value = false
    }
}
