/*
 * Handles each pointer move of a tag drag. It adds the vertical movement to the running total,
 * works out where the dragged tag's center now is, and swaps the tag with a neighbor once that
 * center passes the neighbor's center. The swap is done on tagsState, so the list reorders as the
 * finger moves. dragOffsetY is then measured against the tag's new slot, which keeps the tag under
 * the finger. GroupTagListDragStart must run first to set the key, the start Y and the touch
 * offset.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputChange
import com.valrera.looklog.data.entities.TagEntity
import java.util.UUID

internal class GroupTagListDragMove(
    private val itemHeights: SnapshotStateMap<UUID, Int>,
    private val tagsState: SnapshotStateList<TagEntity>,
    private val draggedItemKey: MutableState<UUID?>,
    private val totalDragDistanceY: MutableState<Float>,
    private val initialPointerY: MutableState<Float>,
    private val touchOffsetYInItem: MutableState<Float>,
    private val dragOffsetY: MutableState<Float>,
) : (PointerInputChange, androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: androidx.compose.ui.geometry.Offset,
    ) {
        change.consume()

        // With no dragged key the movement is not tracked.
        if (draggedItemKey.value == null) return

        // Accumulate the total dragged distance
        totalDragDistanceY.value += dragAmount.y

        val currentKey = draggedItemKey.value ?: return
        var currentIndex = currentIndexOf(tagsState, currentKey)
        // A key that is no longer in the list ends the step without any swap or offset update.
        if (currentIndex == -1) return

        // Compute the current pointer position (in GroupTagList's local coordinate system)
        val currentTargetPointerY = initialPointerY.value + totalDragDistanceY.value

        // A tag whose height is not in itemHeights counts as 0 tall.
        val draggedHeight = itemHeights[currentKey] ?: 0
        val touchOffset = touchOffsetYInItem.value
        // Example: start Y 130, total drag +40, touch offset 10, height 60 gives center 170 - 10 +
        // 30 = 190.
        val draggedItemCenterY = currentTargetPointerY - touchOffset + draggedHeight / 2f

        // Find the swap target; swap immediately once the center line is crossed
        var targetIndex = currentIndex

        // Only the direct neighbors are checked, so the tag moves at most one slot per move event.
        if (currentIndex + 1 < tagsState.size) {
            val nextBaseY = baseYOfIndex(tagsState, itemHeights, currentIndex + 1)
            val nextHeight = itemHeights[tagsState[currentIndex + 1].id] ?: 0
            val nextItemCenterY = nextBaseY + nextHeight / 2f
            if (draggedItemCenterY > nextItemCenterY) {
                targetIndex = currentIndex + 1
            }
        }
        // If both checks matched, this one would run last and the upper neighbor would win.
        if (currentIndex - 1 >= 0) {
            val prevBaseY = baseYOfIndex(tagsState, itemHeights, currentIndex - 1)
            val prevHeight = itemHeights[tagsState[currentIndex - 1].id] ?: 0
            val prevItemCenterY = prevBaseY + prevHeight / 2f
            if (draggedItemCenterY < prevItemCenterY) {
                targetIndex = currentIndex - 1
            }
        }

        if (targetIndex != currentIndex) {
            val item = tagsState.removeAt(currentIndex)
            tagsState.add(targetIndex, item)
            currentIndex = targetIndex
        }

        // Recalculate dragOffsetY (render offset relative to the current baseY)
        val baseY = baseYOfIndex(tagsState, itemHeights, currentIndex)
        // The offset is the tag's top under the finger minus the top of its slot; after a swap the
        // slot moves, so the offset shrinks instead of jumping.
        dragOffsetY.value = currentTargetPointerY - touchOffset - baseY
    }
}
