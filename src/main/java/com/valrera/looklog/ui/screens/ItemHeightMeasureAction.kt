/*
 * Layout callback that stores the measured item height in pixels, which reordering uses when it is
 * positive.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

private fun itemHeightMeasureAction(
    itemHeightPx: MutableState<Float>
): (LayoutCoordinates) -> Unit = { coords ->
    itemHeightPx.value = coords.size.height.toFloat()
}
