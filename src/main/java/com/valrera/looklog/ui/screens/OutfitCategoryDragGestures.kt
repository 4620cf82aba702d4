/*
 * Reorders a category list by long-press dragging, and saves the order through the view model when
 * the drag ends or is cancelled. The call sites share the drag state through MutableState holders:
 * the starting pointer Y, the touch offset inside the row, the accumulated drag distance, the
 * dragged key, the scroll job and the visual offset. On each drag event the code adds to the
 * distance, repositions the dragged row, scrolls near the viewport edges, and swaps the row with a
 * neighbour once its centre passes theirs. Row tops come from summing the stored heights of the
 * rows before it in the list's current order.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import com.valrera.looklog.viewmodels.OutfitViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 长按后拖动，对分类列表进行排序
suspend fun PointerInputScope.detectOutfitCategoryDragGestures(
    listState: LazyListState,
    localSortableCategories: SnapshotStateList<String>,
    itemHeights: SnapshotStateMap<String, Int>,
    hapticFeedback: HapticFeedback,
    initialPointerY: MutableState<Float>,
    touchOffsetYInItem: MutableState<Float>,
    totalDragDistanceY: MutableState<Float>,
    draggedItemKey: MutableState<String?>,
    overscrollJob: MutableState<Job?>,
    viewModel: OutfitViewModel,
    coroutineScope: CoroutineScope,
    dragOffsetY: MutableState<Float>
) {
    // The start and end handlers come from helpers. Every onDrag event returns early while
    // draggedItemKey is null, so the key must be set for any reordering to happen.
    detectDragGesturesAfterLongPress(
        onDragStart = getDragStartHandler(
            listState, localSortableCategories, itemHeights, hapticFeedback,
            initialPointerY, touchOffsetYInItem, totalDragDistanceY, draggedItemKey
        ),
        onDragEnd = getDragEndHandler(
            overscrollJob, draggedItemKey, viewModel::updateCategoryOrder, localSortableCategories
        ),
        onDragCancel = {
            overscrollJob.value?.cancel()
            if (draggedItemKey.value != null) {
                // The order shown so far is saved, as at the drag's end. With the key cleared,
                // later onDrag calls return early and no reordering happens.
                viewModel.updateCategoryOrder(localSortableCategories.toList())
                // Cancelling the scroll job first means no pending nudge keeps moving the list
                // after the gesture is over.
                draggedItemKey.value = null
            }
        },
        onDrag = { change, dragAmount ->
            val currentDraggedKey = draggedItemKey.value ?: return@detectDragGesturesAfterLongPress
            change.consume()
            totalDragDistanceY.value += dragAmount.y

            val currentPointerY = initialPointerY.value + totalDragDistanceY.value
            val currentDraggedIndex = localSortableCategories.indexOf(currentDraggedKey)
            if (currentDraggedIndex == -1) return@detectDragGesturesAfterLongPress

            val currentDraggedItemTopY = itemHeights
                .filterKeys { localSortableCategories.indexOf(it) < currentDraggedIndex }
                .values.sum()

            // 计算视觉偏移，确保手指和item之间的相对位置不变
            dragOffsetY.value = currentPointerY - currentDraggedItemTopY - touchOffsetYInItem.value

            val layoutInfo = listState.layoutInfo
            val viewportHeight = layoutInfo.viewportSize.height
            // The finger's own position in the list's viewport, whatever the list's scroll.
            val pointerYInViewport = change.position.y

            if (pointerYInViewport < viewportHeight * 0.10f) {
                // The top band is the first tenth of the viewport, so with a 1000px viewport a
                // finger above 100px scrolls the list up.
                overscrollJob.value?.cancel()
                // Cancel before launching so only one 20px nudge runs at a time. Further scrolling
                // needs more drag events. What the list scrolls moves the finger as far within
                // the list.
                overscrollJob.value = coroutineScope.launch { totalDragDistanceY.value += listState.scrollBy(-20f) }
            } else if (pointerYInViewport > viewportHeight * 0.9f) {
                // This is the mirror band below 900px of a 1000px viewport. The scrolled amount
                // feeds totalDragDistanceY in the same way.
                overscrollJob.value?.cancel()
                overscrollJob.value = coroutineScope.launch { totalDragDistanceY.value += listState.scrollBy(20f) }
            } else {
                // Once the finger is back in the middle band, any running nudge stops.
                overscrollJob.value?.cancel()
            }

            // 使用手指位置来判断是否需要交换
            val draggedItemHeight = itemHeights[currentDraggedKey] ?: 0
            val draggedItemCenterY = currentPointerY - touchOffsetYInItem.value + (draggedItemHeight / 2)

            var newIndex = currentDraggedIndex

            val nextIndex = currentDraggedIndex + 1
            if (nextIndex < localSortableCategories.size) {
                // This sum includes the dragged row's own height. With heights A=100 and B=60 and
                // A dragged at index 0, B's top is 100 and its centre is 130, so A moves down once
                // its centre passes 130.
                val nextItemTopY = itemHeights.filterKeys { localSortableCategories.indexOf(it) < nextIndex }.values.sum()
                // A row with no recorded height counts as 0 px.
                val nextItemCenterY = nextItemTopY + ((itemHeights[localSortableCategories[nextIndex]] ?: 0) / 2)
                if (draggedItemCenterY > nextItemCenterY) newIndex = nextIndex
            }

            val prevIndex = currentDraggedIndex - 1
            if (prevIndex >= 0) {
                // This check runs after the downward one, so if both pass, the move up wins. Each
                // event moves the row at most one slot.
                val prevItemTopY = itemHeights.filterKeys { localSortableCategories.indexOf(it) < prevIndex }.values.sum()
                val prevItemCenterY = prevItemTopY + ((itemHeights[localSortableCategories[prevIndex]] ?: 0) / 2)
                if (draggedItemCenterY < prevItemCenterY) newIndex = prevIndex
            }

            if (newIndex != currentDraggedIndex) {
                // Removing and inserting at an adjacent index swaps the two rows. The next event's
                // top sum then shifts by the neighbour's height, which keeps dragOffsetY relative
                // to the new slot.
                localSortableCategories.removeAt(currentDraggedIndex)
                localSortableCategories.add(newIndex, currentDraggedKey)
            }
        }
    )
}
