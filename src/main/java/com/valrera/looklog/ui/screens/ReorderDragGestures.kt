package com.valrera.looklog.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.valrera.looklog.viewmodels.ClosetViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 重新排序拖动手势处理的拆分函数
 */
// 启动拖动手势处理
internal fun PointerInputScope.getDragStartHandler(
    listState: LazyListState,
    localSortableCategories: SnapshotStateList<String>,
    itemHeights: SnapshotStateMap<String, Int>,
    hapticFeedback: HapticFeedback,
    initialPointerY: MutableState<Float>,
    touchOffsetYInItem: MutableState<Float>,
    totalDragDistanceY: MutableState<Float>,
    draggedItemKey: MutableState<String?>
): (Offset) -> Unit = { offset ->
    listState.layoutInfo.visibleItemsInfo
        .find { itemInfo ->
            if (itemInfo.key !in localSortableCategories) {
                // Only rows whose key is in the sortable list can start a drag; any other row in
                // the list is skipped.
                return@find false
            }
            val itemTopInScrollableList = itemInfo.offset
            val itemBottomInScrollableList = itemTopInScrollableList + itemInfo.size
            // The press must fall within the item's top and bottom. Both are offsets in the
            // viewport, as the press is, so the scroll is already in them.
            offset.y >= itemTopInScrollableList &&
                    offset.y <= itemBottomInScrollableList
        }
        ?.let { itemInfo ->
            draggedItemKey.value = itemInfo.key as String
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            // The start position is the pressed row's top in the whole list, summed from the same
            // recorded heights that the drag uses, plus where in the row the finger landed. Later
            // positions are this value plus the accumulated drag.
            val pressedIndex = localSortableCategories.indexOf(itemInfo.key)
            initialPointerY.value = itemHeights.filterKeys { localSortableCategories.indexOf(it) < pressedIndex }
                .values.sum() + offset.y - itemInfo.offset
            // This is where inside the item the finger landed. For example, press at 130 and
            // item offset 100 give 30. It keeps the item from jumping so its top
            // meets the finger.
            touchOffsetYInItem.value =
                offset.y - itemInfo.offset
            // Reset so distance from a previous drag does not carry over.
            totalDragDistanceY.value = 0f
        }
}

// 结束拖动手势处理
internal fun PointerInputScope.getDragEndHandler(
    overscrollJob: MutableState<Job?>,
    draggedItemKey: MutableState<String?>,
    onReorderFinished: (List<String>) -> Unit,
    localSortableCategories: SnapshotStateList<String>
): () -> Unit = {
    overscrollJob.value?.cancel()
    val endedKey = draggedItemKey.value
    draggedItemKey.value = null
    if (endedKey != null) {
        // The order is committed only if a drag actually started. The view model receives a copy
        // of the list, not the live list.
        onReorderFinished(localSortableCategories.toList())
    }
}

// 取消拖动手势处理
private fun PointerInputScope.getDragCancelHandler(
    overscrollJob: MutableState<Job?>,
    draggedItemKey: MutableState<String?>,
    onReorderFinished: (List<String>) -> Unit,
    localSortableCategories: SnapshotStateList<String>
): () -> Unit = {
    overscrollJob.value?.cancel()
    // The order shown so far is committed, as at the drag's end.
    if (draggedItemKey.value != null) onReorderFinished(localSortableCategories.toList())
    draggedItemKey.value = null
}

// 主要拖动变化处理
internal suspend fun PointerInputScope.getMainDragChangeHandler(
    localSortableCategories: SnapshotStateList<String>,
    itemHeights: SnapshotStateMap<String, Int>,
    listState: LazyListState,
    coroutineScope: CoroutineScope,
    touchOffsetYInItem: MutableState<Float>,
    totalDragDistanceY: MutableState<Float>,
    overscrollJob: MutableState<Job?>,
    hapticFeedback: HapticFeedback,
    initialPointerY: MutableState<Float>,
    draggedItemKey: MutableState<String?>,
    viewModel: ClosetViewModel,
    dragOffsetY: MutableState<Float>
) {
    // A drag starts only after a long press, so taps and ordinary scrolling still reach the list.
    detectDragGesturesAfterLongPress(
        getDragStartHandler(listState, localSortableCategories, itemHeights, hapticFeedback, initialPointerY, touchOffsetYInItem, totalDragDistanceY, draggedItemKey),
        getDragEndHandler(overscrollJob, draggedItemKey, viewModel::onReorderFinished, localSortableCategories),
        getDragCancelHandler(overscrollJob, draggedItemKey, viewModel::onReorderFinished, localSortableCategories)
    ) { change, dragAmount ->
        draggedItemKey.value?.let { currentDraggedKey ->
            change.consume()
            // Only vertical movement counts; x is ignored.
            totalDragDistanceY.value += dragAmount.y
            val currentTargetPointerY = initialPointerY.value + totalDragDistanceY.value
            val currentDraggedIndex = localSortableCategories.indexOf(currentDraggedKey)
            // If the dragged key has left the list, this event is ignored.
            if (currentDraggedIndex == -1) return@let

            // The slot's top is the sum of recorded heights of earlier items. An item with no
            // recorded height adds 0.
            val currentItemBaseY = itemHeights.filterKeys { key -> localSortableCategories.indexOf(key) < currentDraggedIndex }.values.sum()
            // This is the draw offset from the slot. For example, target 250, base 200 and touch
            // offset 30 give 20.
            dragOffsetY.value = currentTargetPointerY - currentItemBaseY - touchOffsetYInItem.value
            val viewportHeight = listState.layoutInfo.viewportSize.height
            val draggedItemTopVisualY = change.position.y

            when {
                // Near the top or bottom 10% the list auto-scrolls, for example below 100 or above
                // 900 in a 1000px viewport. The old job is cancelled first, so only one scroll
                // runs. Each move adds a 20px step, which moves the finger as far within the list.
                draggedItemTopVisualY < viewportHeight * 0.1f -> {
                    overscrollJob.value?.cancel()
                    overscrollJob.value = coroutineScope.launch { totalDragDistanceY.value += listState.scrollBy(-20f) }
                }
                draggedItemTopVisualY > viewportHeight * 0.9f -> {
                    overscrollJob.value?.cancel()
                    overscrollJob.value = coroutineScope.launch { totalDragDistanceY.value += listState.scrollBy(20f) }
                }
                else -> overscrollJob.value?.cancel()
            }

            var targetIndex = currentDraggedIndex
            val draggedItemHeight = itemHeights[currentDraggedKey] ?: 0
            // Pointer minus touch offset gives the item's top, and half its height (integer
            // division) gives its center.
            val draggedItemCenterPointerY = currentTargetPointerY - touchOffsetYInItem.value + draggedItemHeight / 2
            
            if (currentDraggedIndex + 1 < localSortableCategories.size) {
                val nextIndex = currentDraggedIndex + 1
                val nextItemKey = localSortableCategories[nextIndex]
                val heightOfItemsBeforeNextItem = itemHeights.filterKeys { key -> localSortableCategories.indexOf(key) < nextIndex }.values.sum()
                val nextItemHeight = itemHeights[nextItemKey] ?: 0
                val nextItemVisualCenterAbsoluteY = heightOfItemsBeforeNextItem + nextItemHeight / 2
                // The item moves down once its center passes the next item's center.
                if (draggedItemCenterPointerY > nextItemVisualCenterAbsoluteY) targetIndex = nextIndex
            }

            if (currentDraggedIndex - 1 >= 0) {
                val prevIndex = currentDraggedIndex - 1
                val prevItemKey = localSortableCategories[prevIndex]
                val heightOfItemsBeforePrevItem = itemHeights.filterKeys { key -> localSortableCategories.indexOf(key) < prevIndex }.values.sum()
                val prevItemHeight = itemHeights[prevItemKey] ?: 0
                val prevItemVisualCenterAbsoluteY = heightOfItemsBeforePrevItem + prevItemHeight / 2
                // Checked after the downward case, so this wins if both hold. The item moves at
                // most one step per event.
                if (draggedItemCenterPointerY < prevItemVisualCenterAbsoluteY) targetIndex = prevIndex
            }
            // Remove then insert at the neighbour's index swaps the two. For example, index 2 to 3
            // puts the item after the old item 3.
            if (targetIndex != currentDraggedIndex) {
                localSortableCategories.removeAt(currentDraggedIndex)
                localSortableCategories.add(targetIndex, currentDraggedKey)
            }
        }
    }
}
