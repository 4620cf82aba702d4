/*
 * Acts as a no-argument callback that sets the shared preview index state to null.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class ClothingDetailPreviewReset(
    private val previewDetailIndexState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        previewDetailIndexState.value = null
    }
}
