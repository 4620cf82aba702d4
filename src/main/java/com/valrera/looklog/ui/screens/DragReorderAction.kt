/*
 * Builds the drag callback that reorders tags while the pointer moves. It adds up vertical
 * movement and ignores horizontal movement. Once that total passes 35% of an item's height, it
 * asks onReorder to move the item from lastReorderIndex to a new index.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// 拖动重排序
private fun dragReorderAction(
    density: Density,
    hapticFeedback: HapticFeedback,
    onReorder: (Int, Int) -> Unit,
    dragOffset: MutableState<Offset>,
    itemHeightPx: MutableState<Float>,
    lastReorderIndex: MutableState<Int>
): (PointerInputChange, Offset) -> Unit = { _, dragAmount ->
    dragOffset.value = Offset(0f, dragOffset.value.y + dragAmount.y)
    val fallbackItemHeight = with(density) { 56.dp.toPx() }
    val itemHeight = if (itemHeightPx.value > 0f) itemHeightPx.value else fallbackItemHeight
    val threshold = itemHeight * 0.35f
    if (abs(dragOffset.value.y) > threshold) {
        // The division truncates toward zero, so the item moves only after a whole item height.
        // With 100 px items, an offset of 40 px passes the 35 px threshold but gives a delta of 0.
        val targetIndexDelta = (dragOffset.value.y / itemHeight).toInt()
        val currentIndex = lastReorderIndex.value
        // This clamps drags above the top at index 0. No upper bound is applied here.
        val targetIndex = (currentIndex + targetIndexDelta).coerceAtLeast(0)
        if (targetIndex != currentIndex && targetIndex >= 0) {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            println("实时重排序: 从 ${lastReorderIndex.value} 到 $targetIndex")
            onReorder(lastReorderIndex.value, targetIndex)
            lastReorderIndex.value = targetIndex
            // Clearing the offset makes further movement count from the new position.
            dragOffset.value = Offset.Zero
        }
    }
}
