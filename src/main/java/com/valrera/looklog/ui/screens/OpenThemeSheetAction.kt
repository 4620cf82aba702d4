/*
 * Click handler that only ever sets the shared theme-sheet visibility flag to true.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenThemeSheetAction(
    private val themeSheetVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        themeSheetVisible.value = true
    }
}
