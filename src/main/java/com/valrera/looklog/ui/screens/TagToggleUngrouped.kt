/*
 * Ungrouped chip click handler: stores a new temporary tag set, dropping this tag if it was marked
 * when the chip was built, adding it if not.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import java.util.UUID

internal class TagToggleUngrouped(
    private val isSelected: Boolean,
    private val tag: TagEntity,
    private val tempSelectedTagsState: MutableState<Set<UUID>>
) : Function0<Unit> {
    override fun invoke() {
        // A new set is written each time, so the state sees a changed value.
        writeTempSelectedTags(
            tempSelectedTagsState,
            if (isSelected) readTempSelectedTags(tempSelectedTagsState) - tag.id else readTempSelectedTags(
                tempSelectedTagsState
            ) + tag.id
        )
    }
}
