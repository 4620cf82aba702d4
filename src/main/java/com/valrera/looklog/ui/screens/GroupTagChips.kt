/*
 * Returns FlowRow content with one chip per tag of a group, marked when its id is in the temporary
 * set applied on batch confirm.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.ui.components.TagChip
import java.util.UUID

internal fun groupTagChips(
    tagsInGroup: List<TagEntity>,
    tempSelectedTagsState: MutableState<Set<UUID>>
): @Composable FlowRowScope.() -> Unit = {
    tagsInGroup.forEach { tag ->
        val isSelected = readTempSelectedTags(tempSelectedTagsState).contains(tag.id)
        // The toggle gets the isSelected read here, so a click removes a marked tag and adds an
        // unmarked one.
        TagChip(
            tag = tag,
            isSelected = isSelected,
            onClick = TagToggleInGroup(isSelected, tag, tempSelectedTagsState)
        )
    }
}
