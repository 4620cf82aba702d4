/*
 * Adds 90 degrees to the crop angle without wrapping it into a 0–360 range.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableFloatState

internal class RotateRightAction(
    private val rotationDeg: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        rotationDeg.floatValue = rotationDeg.floatValue + 90f
    }
}
