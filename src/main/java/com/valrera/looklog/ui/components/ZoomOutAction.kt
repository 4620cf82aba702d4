/*
 * Lowers the shared scale by a fixed 0.1 step, clamped to the range minScale to maxScale.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableFloatState

private class ZoomOutAction(
    private val minScale: Float,
    private val maxScale: Float,
    private val scaleNorm: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        scaleNorm.value = (scaleNorm.value - 0.1f).coerceIn(minScale, maxScale)
    }
}
