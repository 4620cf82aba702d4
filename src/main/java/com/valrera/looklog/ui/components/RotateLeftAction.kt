/*
 * Subtracts 90 degrees from the crop angle without wrapping, so repeated calls keep lowering it.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableFloatState

internal class RotateLeftAction(
    private val rotationDeg: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        rotationDeg.floatValue = rotationDeg.floatValue - 90f
    }
}
