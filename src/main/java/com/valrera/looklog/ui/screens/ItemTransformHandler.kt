/*
 * Gesture callback that applies one pan, zoom and rotation step to a canvas item by replacing its
 * list entry with an updated copy.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import kotlin.ranges.coerceIn

internal class ItemTransformHandler(
    private val canvasItems: SnapshotStateList<CanvasItem>,
    private val item: CanvasItem
) : Function3<Offset, Float, Float, Unit> {

    override operator fun invoke(pan: Offset, zoom: Float, rotation: Float) {
        // Reads the latest copy by id rather than the captured item, and an absent id changes
        // nothing.
        val index = canvasItems.indexOfFirst { it.id == item.id }
        if (index != -1) {
            val currentItem = canvasItems[index]
            // Zoom multiplies the scale, which is clamped to 0.1..5.0, so a scale of 4.0 with a
            // zoom of 1.5 gives 6.0 and becomes 5.0.
            val nextScale = (currentItem.scale * zoom).coerceIn(0.1f, 5.0f)
            canvasItems[index] = currentItem.copy(
                offset = currentItem.offset + pan,
                scale = nextScale,
                rotation = currentItem.rotation + rotation
            )
        }
    }
}
