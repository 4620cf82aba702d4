package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

// Stores the measured size of the FAB.
internal class FabSizeCallback(
    private val fabSize: MutableState<IntSize>,
) : ((IntSize) -> Unit) {
    /**
     * Each measurement overwrites the stored size, so readers of fabSize see the latest value.
     */
    override fun invoke(size: IntSize) {
        fabSize.value = size
    }
}
