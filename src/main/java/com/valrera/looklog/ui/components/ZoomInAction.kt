/*
 * Raises the normalized zoom by 0.1 per call, clamped to minScale..maxScale. For example, 1.95
 * with a max of 2 becomes 2.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableFloatState

private class ZoomInAction(
    private val minScale: Float,
    private val maxScale: Float,
    private val scaleNorm: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        scaleNorm.floatValue = (scaleNorm.floatValue + 0.1f).coerceIn(minScale, maxScale)
    }
}
