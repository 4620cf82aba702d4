/*
 * Start hook for an edit run: it turns on the loading flag and switches the display away from the
 * original image.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class EditLoadingStart(
    private val editIsLoading: MutableState<Boolean>,
    private val editIsShowingOriginal: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        editIsLoading.value = true
        editIsShowingOriginal.value = false
    }
}
