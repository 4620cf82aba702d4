package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.valrera.looklog.data.entities.TagEntity

// 标签拖动状态管理
private fun dragEndAction(
    tag: TagEntity,
    currentIndex: Int,
    onDragEndCallback: (() -> Unit)?,
    isDragging: MutableState<Boolean>,
    dragOffset: MutableState<Offset>,
    lastReorderIndex: MutableState<Int>
): () -> Unit = {
    println("拖动结束: ${tag.name}")
    isDragging.value = false
    dragOffset.value = Offset.Zero
    lastReorderIndex.value = currentIndex
    
    // 调用拖动结束回调
    onDragEndCallback?.invoke()
}
