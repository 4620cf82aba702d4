/*
 * Offset lambda that places content at the top-left corner of the given pixel bounds.
 */
package com.valrera.looklog.ui.screens

import android.graphics.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

private class ItemBoundsOffset(
    private val bounds: Rect
) : Function1<Density, IntOffset> {

    override operator fun invoke(density: Density): IntOffset {
        // For example, Rect(40, 60, 200, 300) yields IntOffset(40, 60).
        return IntOffset(bounds.left, bounds.top)
    }
}
