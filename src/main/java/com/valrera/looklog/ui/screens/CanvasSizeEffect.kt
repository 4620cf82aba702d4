/*
 * Callback that converts a fixed dp box size to whole pixels with the given density and publishes
 * the result through shared size state.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

internal class CanvasSizeEffect(
    private val density: Density,
    private val boxWidth: Dp,
    private val boxHeight: Dp,
    private val canvasSize: MutableState<IntSize?>
) : () -> Unit {

    // Stores the canvas box size converted from dp to whole pixels
    override operator fun invoke() {
        // toInt truncates, so at density 2.75 a width of 33.3.dp is 91.575px and becomes 91.
        val widthPx = with(density) { boxWidth.toPx().toInt() }
        val heightPx = with(density) { boxHeight.toPx().toInt() }
        canvasSize.value = IntSize(widthPx, heightPx)
    }
}
