/*
 * Category chip click handler: writes a new set into the temporary tag state, with this tag
 * removed if isSelected was true when built, added otherwise.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import java.util.UUID

internal class TagToggleInCategory(
    private val isSelected: Boolean,
    private val tag: TagEntity,
    private val tempSelectedTagsState: MutableState<Set<UUID>>
) : Function0<Unit> {
    override fun invoke() {
        // Assigning a fresh set, not mutating the old one, lets the state register the change.
        writeTempSelectedTags(
            tempSelectedTagsState,
            if (isSelected) readTempSelectedTags(tempSelectedTagsState) - tag.id else readTempSelectedTags(
                tempSelectedTagsState
            ) + tag.id
        )
    }
}
