/*
 * Runs when a group drag ends. It saves the new order only if a drag was active and the order
 * changed. It then resets the shared drag state so the next drag starts from zero.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valrera.looklog.data.entities.TagGroupEntity

import java.util.UUID

internal class TagGroupDragEnd(
    private val draggedGroupId: MutableState<UUID?>,
    private val onPersistOrder: (List<TagGroupEntity>) -> Unit,
    private val groupsState: SnapshotStateList<TagGroupEntity>,
    private val hasOrderChanged: MutableState<Boolean>,
    private val dragOffsetY: MutableState<Float>,
    private val totalDragDistanceY: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        if (draggedGroupId.value != null && hasOrderChanged.value) {
            // toList hands the callback a separate list, so later edits to groupsState do not
            // change what it received.
            onPersistOrder(groupsState.toList())
        }
        // The reset runs even when nothing was saved, such as a drag that left the order
        // unchanged.
        draggedGroupId.value = null
        dragOffsetY.value = 0f
        totalDragDistanceY.value = 0f
        hasOrderChanged.value = false
    }
}
