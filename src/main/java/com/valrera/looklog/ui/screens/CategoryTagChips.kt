/*
 * Returns FlowRow content with one chip per given tag, marked when its id is in the temporary set
 * that BatchTagConfirmAction later applies.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.ui.components.TagChip
import java.util.UUID

internal fun categoryTagChips(
    tagsInCat: List<TagEntity>,
    tempSelectedTagsState: MutableState<Set<UUID>>
): @Composable FlowRowScope.() -> Unit = {
    tagsInCat.forEach { tag ->
        val isSelected = readTempSelectedTags(tempSelectedTagsState).contains(tag.id)
        // The toggle acts on the isSelected read here, removing the id if it was set and adding it
        // if not.
        TagChip(
            tag = tag,
            isSelected = isSelected,
            onClick = TagToggleInCategory(isSelected, tag, tempSelectedTagsState)
        )
    }
}
