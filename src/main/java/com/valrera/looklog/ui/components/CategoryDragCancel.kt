/*
 * Stops any running auto-scroll job and clears the dragged key without reporting a new order.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

fun categoryDragCancel(overscrollJob: MutableState<Job?>, draggedItemKey: MutableState<String?>) {
    overscrollJob.value?.cancel()
    if (draggedItemKey.value != null) {
        draggedItemKey.value = null
    }
}
