/*
 * Begins a category drag from a press position. It finds the visible row under the finger and
 * checks that the row is a sortable, draggable category. It then records the row's starting
 * content position, the in-row touch offset and a zero drag distance before setting the dragged
 * key. categoryDragEnd and categoryDragCancel later clear that key.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

fun categoryDragStart(
    listState: LazyListState,
    localSortableCategories: SnapshotStateList<String>,
    isDraggable: (String) -> Boolean,
    itemHeights: SnapshotStateMap<String, Int>,
    hapticFeedback: HapticFeedback,
    initialPointerY: MutableState<Float>,
    touchOffsetYInItem: MutableState<Float>,
    totalDragDistanceY: MutableState<Float>,
    draggedItemKey: MutableState<String?>,
    offset: Offset
) {
    // Hit-tests in viewport coordinates and counts both row edges, so a y on a shared border
    // matches the first row found.
    val touchedItemInfo = listState.layoutInfo.visibleItemsInfo.find {
        it.offset <= offset.y.toInt() && offset.y.toInt() <= (it.offset + it.size)
    }
    if (touchedItemInfo != null) {
        val itemKey = touchedItemInfo.key as? String
        // Non-string keys and keys outside the sortable list start no drag.
        if (itemKey != null && localSortableCategories.contains(itemKey) && isDraggable(itemKey)) {
            val itemIndex = localSortableCategories.indexOf(itemKey)
            if (itemIndex != -1) {
                // Sums the recorded heights of rows ordered before this one; a row with no
                // recorded height adds nothing.
                val precedingHeights = itemHeights.filterKeys { key ->
                    localSortableCategories.indexOf(key) < itemIndex
                }.values.sum()
                // The pressed row's top in the whole list content (the heights above it, also
                // those scrolled out) plus where in the row the finger landed.
                initialPointerY.value = precedingHeights + offset.y - touchedItemInfo.offset
                // Example: 300 above, pressed at 130 in a row shown from 80, gives 50 into the item.
                touchOffsetYInItem.value = initialPointerY.value - precedingHeights
                totalDragDistanceY.value = 0f
                draggedItemKey.value = itemKey
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        }
    }
}
