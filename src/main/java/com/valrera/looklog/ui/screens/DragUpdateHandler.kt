/*
 * Adapts a pointer drag callback into a pan, zoom and rotation callback, so each drag step is
 * reported as a plain pan.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragUpdateHandler(
    private val onUpdate: (
        pan: Offset,
        zoom: Float,
        rotation: Float
    ) -> Unit
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the change consumed before reporting the pan.
        change.consume()

        // A drag only pans: zoom stays at 1 and rotation at 0.
        onUpdate(
            dragAmount,
            1f,
            0f
        )
    }
}
