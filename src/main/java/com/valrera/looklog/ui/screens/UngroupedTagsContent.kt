/*
 * Renders the tags that belong to no group as TagChips in a FlowRow, sorted by sortOrder. Each
 * chip's selection reflects the shared filter State, and a click calls toggleTagFilter with that
 * tag's id.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * ClosetScreen 未分组标签的 FlowRow 内容：ungroupedGlobal 按 sortOrder 排序后逐个渲染 TagChip；与 TagGroupContent 逻辑相同
 */
internal class UngroupedTagsContent(
    private val ungroupedGlobal: List<TagEntity>,
    private val selectedTagsFilter: State<Set<java.util.UUID>>,
    private val viewModel: ClosetViewModel
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // A stable sort on every recomposition, so equal sortOrder values keep the order of
        // ungroupedGlobal.
        val sorted = ungroupedGlobal.sortedBy { tag -> tag.sortOrder }
        for (tag in sorted) {
            // Reading the State value inside the composable makes the chips recompose when the
            // filter set changes.
            val selected = selectedTagsFilter.value.contains(tag.id)
            com.valrera.looklog.ui.components.TagChip(
                tag = tag,
                isSelected = selected,
                onClick = { viewModel.toggleTagFilter(tag.id) }
            )
        }
    }
}
