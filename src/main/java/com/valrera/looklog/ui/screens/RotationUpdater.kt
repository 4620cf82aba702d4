/*
 * Sets the rotation of one canvas item, finding it by id on each call so earlier list changes
 * don't matter; an absent item is ignored.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

class RotationUpdater(private val canvasItems: SnapshotStateList<CanvasItem>, private val item: CanvasItem) : (Float) -> Unit {
    override fun invoke(rotation: Float) {
        val index = canvasItems.indexOfFirst { it.id == item.id }
        if (index != -1) {
            canvasItems[index] = canvasItems[index].copy(rotation = rotation)
        }
    }
}
