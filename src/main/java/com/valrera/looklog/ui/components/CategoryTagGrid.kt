/*
 * Shows one category's tags by passing them, the selected tag IDs and the toggle callback straight
 * to TagGrid.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valrera.looklog.data.entities.TagEntity

/**
 * As an extension on LazyItemScope, it can only be called inside a lazy list item.
 */
@Composable
fun LazyItemScope.CategoryTagGrid(
    tagsInCategory: List<TagEntity>,
    selectedTags: Set<java.util.UUID>,
    onTagToggle: (java.util.UUID) -> Unit
) {
    TagGrid(
        tags = tagsInCategory,
        selectedTags = selectedTags,
        onTagToggle = onTagToggle
    )
}
