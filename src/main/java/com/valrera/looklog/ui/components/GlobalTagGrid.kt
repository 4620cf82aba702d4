/*
 * Shows the global tags by forwarding them, the selected tag IDs and the toggle callback unchanged
 * to TagGrid.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valrera.looklog.data.entities.TagEntity

@Composable
fun LazyItemScope.GlobalTagGrid(
    globalTags: List<TagEntity>,
    selectedTags: Set<java.util.UUID>,
    onTagToggle: (java.util.UUID) -> Unit
) {
    // Selection state stays with the caller; this composable holds none.
    TagGrid(
        tags = globalTags,
        selectedTags = selectedTags,
        onTagToggle = onTagToggle
    )
}
