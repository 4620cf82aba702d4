/*
 * Returns the crop transform to its start: fitted zoom, no pan, no rotation.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableFloatState

internal class ResetCropAction(
    private val scaleNorm: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val rotationDeg: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // The value is 1, not 0, because scaleNorm multiplies the fit scale.
        scaleNorm.floatValue = 1f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
        rotationDeg.floatValue = 0f
    }
}
