/*
 * Returns FlowRow content with one chip per ungrouped tag, marked when its id is in the temporary
 * set that the batch confirm action later applies.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.ui.components.TagChip
import java.util.UUID

internal fun ungroupedTagChips(
    ungroupedGlobal: List<TagEntity>,
    tempSelectedTagsState: MutableState<Set<UUID>>
): @Composable FlowRowScope.() -> Unit = {
    ungroupedGlobal.forEach { tag ->
        val isSelected = readTempSelectedTags(tempSelectedTagsState).contains(tag.id)
        // The toggle uses the isSelected read here to choose between removing and adding the tag
        // id.
        TagChip(
            tag = tag,
            isSelected = isSelected,
            onClick = TagToggleUngrouped(isSelected, tag, tempSelectedTagsState)
        )
    }
}
