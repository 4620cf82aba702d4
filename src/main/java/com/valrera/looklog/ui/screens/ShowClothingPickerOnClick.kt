/*
 * Click callback that sets the shared clothing picker visibility flag to true.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

private class ShowClothingPickerOnClick(
    private val showClothingPicker: MutableState<Boolean>
) : Function0<Unit> {

    override operator fun invoke() {
        showClothingPicker.value = true
    }
}
