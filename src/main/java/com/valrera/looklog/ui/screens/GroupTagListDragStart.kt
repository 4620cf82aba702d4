/*
 * Starts a tag drag at the pressed point. It records the start Y and resets the total distance,
 * picks the tag under that Y from the measured heights, and stores how far down into the tag the
 * finger landed. GroupTagListDragMove later uses these values to keep the tag under the finger.
 * Haptic feedback fires only when a tag was found.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.valrera.looklog.data.entities.TagEntity
import java.util.UUID

internal class GroupTagListDragStart(
    private val tagsState: SnapshotStateList<TagEntity>,
    private val hapticFeedback: HapticFeedback,
    private val initialPointerY: MutableState<Float>,
    private val totalDragDistanceY: MutableState<Float>,
    private val itemHeights: SnapshotStateMap<UUID, Int>,
    private val draggedItemKey: MutableState<UUID?>,
    private val touchOffsetYInItem: MutableState<Float>,
    private val dragOffsetY: MutableState<Float>,
) : (androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(offset: androidx.compose.ui.geometry.Offset) {
        val startY = offset.y
        initialPointerY.value = startY
        totalDragDistanceY.value = 0f

        val startIndex = findIndexByY(tagsState, itemHeights, startY)
        // An index outside the list gives null, so the method returns before setting the key or
        // vibrating.
        val startTag = tagsState.getOrNull(startIndex) ?: return
        draggedItemKey.value = startTag.id
        val baseY = baseYOfIndex(tagsState, itemHeights, startIndex)
        // Example: a slot starting at 100 pressed at 130 gives a touch offset of 30.
        touchOffsetYInItem.value = startY - baseY
        dragOffsetY.value = 0f

        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
