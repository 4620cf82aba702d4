/*
 * Shifts one canvas item by a single position in a snapshot list for a given layer direction; any
 * other direction leaves the list unchanged.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MoveItemByDirection(
    private val canvasItems: SnapshotStateList<CanvasItem>,
    private val item: CanvasItem
) : (LayerDirection) -> Unit {

    override fun invoke(direction: LayerDirection) {
        // Looks the item up by id, so a stale or removed item moves nothing.
        val currentIndex = canvasItems.indexOfFirst { it.id == item.id }
        if (currentIndex == -1) return

        when (direction) {
            LayerDirection.UP -> {
                // The last item cannot go up: with 3 items, index 2 stays put.
                if (currentIndex < canvasItems.size - 1) {
                    val itemToMove = canvasItems.removeAt(currentIndex)
                    canvasItems.add(currentIndex + 1, itemToMove)
                }
            }
            LayerDirection.DOWN -> {
                if (currentIndex > 0) {
                    val itemToMove = canvasItems.removeAt(currentIndex)
                    canvasItems.add(currentIndex - 1, itemToMove)
                }
            }
            else -> Unit
        }
    }
}
