/*
 * Shows one group's tags by forwarding them, the selected tag IDs and the toggle callback
 * unchanged to TagGrid.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valrera.looklog.data.entities.TagEntity

@Composable
fun LazyItemScope.GroupTagGrid(
    tagsInGroup: List<TagEntity>,
    selectedTags: Set<java.util.UUID>,
    onTagToggle: (java.util.UUID) -> Unit
) {
    // It holds no state of its own.
    TagGrid(
        tags = tagsInGroup,
        selectedTags = selectedTags,
        onTagToggle = onTagToggle
    )
}
