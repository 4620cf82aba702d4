/*
 * Finishes a drag by halting auto-scroll, then reporting the current local order once and clearing
 * the dragged key.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Job

fun categoryDragEnd(
    overscrollJob: MutableState<Job?>,
    draggedItemKey: MutableState<String?>,
    onCategoryReorder: (List<String>) -> Unit,
    localSortableCategories: SnapshotStateList<String>
) {
    overscrollJob.value?.cancel()
    // With no drag active, such as on a second end call, nothing is reported.
    if (draggedItemKey.value != null) {
        onCategoryReorder(localSortableCategories.toList())
        draggedItemKey.value = null
    }
}
