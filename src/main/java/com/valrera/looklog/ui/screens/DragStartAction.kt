package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.valrera.looklog.data.entities.TagEntity

// 拖动状态管理
private fun dragStartAction(
    currentIndex: Int,
    hapticFeedback: HapticFeedback,
    tag: TagEntity,
    onDragStart: (() -> Unit)?,
    isDragging: MutableState<Boolean>,
    lastReorderIndex: MutableState<Int>,
    dragOffset: MutableState<Offset>
): (Offset) -> Unit = {
    isDragging.value = true
    lastReorderIndex.value = currentIndex
    dragOffset.value = Offset.Zero
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    println("开始拖动: ${tag.name}, 索引=$currentIndex")
    onDragStart?.invoke()
}
