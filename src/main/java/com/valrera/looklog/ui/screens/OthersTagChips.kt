/*
 * Returns FlowRow content with one chip per tag, sorted by TagSortOrderComparator and marked when
 * its id is in the active filter set. Clicks go to TagToggleAction with the view model, not to a
 * temporary set, so a change takes effect at once.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.ui.components.TagChip
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID

internal fun othersTagChips(
    others: List<TagEntity>,
    selectedTagsFilter: State<Set<UUID>>,
    viewModel: ClosetViewModel
): @Composable FlowRowScope.() -> Unit = {
    others.sortedWith(TagSortOrderComparator()).forEach { tag ->
        val isSelected = readSelectedTagsFilter(selectedTagsFilter).contains(tag.id)
        TagChip(
            tag = tag,
            isSelected = isSelected,
            onClick = TagToggleAction(viewModel, tag)
        )
    }
}
