/*
 * Shows the tags passed in as others through TagGrid, along with the caller's selected IDs and
 * toggle callback.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valrera.looklog.data.entities.TagEntity

@Composable
fun LazyItemScope.OthersTagGrid(
    others: List<TagEntity>,
    selectedTags: Set<java.util.UUID>,
    onTagToggle: (java.util.UUID) -> Unit
) {
    // The callback takes a UUID, the same type as the elements of the selection set.
    TagGrid(
        tags = others,
        selectedTags = selectedTags,
        onTagToggle = onTagToggle
    )
}
