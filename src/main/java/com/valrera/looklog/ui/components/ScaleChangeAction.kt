/*
 * Clamps a requested scale to the range minScale to maxScale and stores it in the shared scale
 * state.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableFloatState

private class ScaleChangeAction(
    private val minScale: Float,
    private val maxScale: Float,
    private val scaleNorm: MutableFloatState
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        scaleNorm.value = value.coerceIn(minScale, maxScale)
    }
}
