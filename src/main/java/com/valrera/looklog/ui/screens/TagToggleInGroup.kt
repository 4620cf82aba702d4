/*
 * Group chip click handler: replaces the temporary tag set with a copy lacking this tag when
 * isSelected was captured true, or holding it when false.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import java.util.UUID

internal class TagToggleInGroup(
    private val isSelected: Boolean,
    private val tag: TagEntity,
    private val tempSelectedTagsState: MutableState<Set<UUID>>
) : Function0<Unit> {
    override fun invoke() {
        // Set minus and plus return new sets, so the write is seen as a state change.
        writeTempSelectedTags(
            tempSelectedTagsState,
            if (isSelected) readTempSelectedTags(tempSelectedTagsState) - tag.id else readTempSelectedTags(
                tempSelectedTagsState
            ) + tag.id
        )
    }
}
