/*
 * Renders one TagChip per tag of a category inside a FlowRow, ordered by sortOrder. Selection is
 * read from the shared filter State, and clicks go to the view model's toggleTagFilter.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * ClosetScreen 标签分类的 FlowRow 内容：tagsInCat 按 sortOrder 排序后逐个渲染 TagChip
 */
internal class TagCategoryContent(
    private val tagsInCat: List<TagEntity>,
    private val selectedTagsFilter: State<Set<java.util.UUID>>,
    private val viewModel: ClosetViewModel
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // The list is re-sorted on each recomposition; sortedBy is stable, so tags with equal
        // sortOrder keep their input order.
        for (tag in tagsInCat.sortedBy { it.sortOrder }) {
            // Reading the State's value here ties each chip's highlight to the current filter set.
            val isSelected = selectedTagsFilter.value.contains(tag.id)
            com.valrera.looklog.ui.components.TagChip(
                tag = tag,
                isSelected = isSelected,
                onClick = { viewModel.toggleTagFilter(tag.id) }
            )
        }
    }
}
