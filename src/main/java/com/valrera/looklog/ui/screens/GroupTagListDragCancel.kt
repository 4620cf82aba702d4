/*
 * Cancels a tag drag by clearing the dragged key and zeroing both offsets, without calling any
 * persist callback, so tagsState keeps whatever order the moves left.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import java.util.UUID

internal class GroupTagListDragCancel(
    private val draggedItemKey: MutableState<UUID?>,
    private val dragOffsetY: MutableState<Float>,
    private val totalDragDistanceY: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        draggedItemKey.value = null
        dragOffsetY.value = 0f
        totalDragDistanceY.value = 0f
    }
}
