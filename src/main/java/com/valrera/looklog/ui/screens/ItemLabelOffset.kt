package com.valrera.looklog.ui.screens

import android.graphics.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

private class ItemLabelOffset(
    private val bounds: Rect
) : Function1<Density, IntOffset> {

    // Places the label slightly inside and above the item's top-left corner
    override operator fun invoke(density: Density): IntOffset {
        // Raw pixel offsets; if bounds.top is 10 the label sits at -14, above the container.
        return IntOffset(bounds.left + 8, bounds.top - 24)
    }
}
