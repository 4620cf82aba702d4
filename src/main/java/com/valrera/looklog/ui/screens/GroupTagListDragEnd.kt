/*
 * Finishes a tag drag by handing the reordered list to onPersistOrder, then clearing the dragged
 * key and zeroing both offsets.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valrera.looklog.data.entities.TagEntity
import java.util.UUID

internal class GroupTagListDragEnd(
    private val draggedItemKey: MutableState<UUID?>,
    private val onPersistOrder: (List<TagEntity>) -> Unit,
    private val tagsState: SnapshotStateList<TagEntity>,
    private val dragOffsetY: MutableState<Float>,
    private val totalDragDistanceY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        // The order is saved only when a drag is active; GroupTagListDragStart leaves the key
        // unset when the press hits no tag.
        if (draggedItemKey.value != null) {
            // toList passes a copy rather than the live state list.
            onPersistOrder(tagsState.toList())
            draggedItemKey.value = null
        }
        // Offsets are reset in both cases so the next drag starts from zero.
        dragOffsetY.value = 0f
        totalDragDistanceY.value = 0f
    }
}
