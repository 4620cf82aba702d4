/*
 * Converts the float FAB position in fabOffset into an IntOffset by rounding each axis to the
 * nearest pixel. It reads the state on each call and ignores density.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// Offset of the FAB, rounded to whole pixels.
internal class FabRoundedOffset(
    private val fabOffset: MutableState<Offset>,
) : ((Density) -> IntOffset) {
    override fun invoke(density: Density): IntOffset {
        val pos = fabOffset.value
        return IntOffset(pos.x.roundToInt(), pos.y.roundToInt())
    }
}
