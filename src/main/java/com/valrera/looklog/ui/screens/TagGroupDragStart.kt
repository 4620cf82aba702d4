/*
 * Runs when a drag begins on the tag-group list. It finds the item under the pointer by stacking
 * the measured item heights from the top. It then records that item's id and the starting drag
 * values in state shared with the drag-end handler. If the pointer is below every item, no state
 * changes. An item with no recorded height counts as 0 tall and can never be picked.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import com.valrera.looklog.data.entities.TagGroupEntity

import java.util.UUID

// Top of the item at the given index: the summed heights of all items above it.
private fun baseYOfIndex(
    groupsState: SnapshotStateList<TagGroupEntity>,
    itemHeights: SnapshotStateMap<UUID, Int>,
    index: Int
): Int = groupsState.take(index).sumOf { itemHeights[it.id] ?: 0 }

internal class TagGroupDragStart(
    private val pointerInputScope: PointerInputScope,
    private val groupsState: SnapshotStateList<TagGroupEntity>,
    private val itemHeights: SnapshotStateMap<UUID, Int>,
    private val draggedGroupId: MutableState<UUID?>,
    private val initialPointerY: MutableState<Float>,
    private val totalDragDistanceY: MutableState<Float>,
    private val touchOffsetY: MutableState<Float>,
    private val dragOffsetY: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The labeled run lets return@result stop the scan at the first hit, because
        // forEachIndexed has no break.
        run result@{
            var currentTop = 0
            groupsState.forEachIndexed { currentIndex, _ ->
                val groupHeight = itemHeights[groupsState[currentIndex].id] ?: 0
                // The first item whose bottom edge lies below the pointer is the one being dragged
                if (offset.y < (currentTop + groupHeight).toFloat()) {
                    draggedGroupId.value = groupsState.getOrNull(currentIndex)?.id
                    initialPointerY.value = offset.y
                    totalDragDistanceY.value = 0f
                    // With heights 100, 80 and 120 and the pointer at y=150, item 0 ends at 100
                    // and item 1 at 180, so index 1 is hit, baseY is 100 and touchOffsetY is 50.
                    val baseY = baseYOfIndex(groupsState, itemHeights, currentIndex)
                    touchOffsetY.value = offset.y - baseY
                    // The offset and the drag distance start at 0 here and grow as the pointer
                    // moves.
                    dragOffsetY.value = 0f
                    return@result
                }
                // Moves the running top down past this item before the next one is checked.
                currentTop += groupHeight
            }
        }
    }
}
