/*
 * Sets one canvas item's scale by replacing it with a copy at its current index, so the snapshot
 * list records the change; absent ids do nothing.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

class ScaleUpdater(private val canvasItems: SnapshotStateList<CanvasItem>, private val item: CanvasItem) : (Float) -> Unit {
    override fun invoke(scale: Float) {
        val index = canvasItems.indexOfFirst { it.id == item.id }
        if (index != -1) {
            canvasItems[index] = canvasItems[index].copy(scale = scale)
        }
    }
}
