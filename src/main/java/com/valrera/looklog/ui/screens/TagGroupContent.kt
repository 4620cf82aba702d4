/*
 * Renders the tags of one tag group as TagChips in a FlowRow, sorted by sortOrder. Highlight comes
 * from the shared selected-filter State, and clicks toggle a tag through the view model.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * ClosetScreen 标签分组内的 FlowRow 内容：tagsInGroup 按 sortOrder 排序后逐个渲染 TagChip
 */
internal class TagGroupContent(
    private val tagsInGroup: List<TagEntity>,
    private val selectedTagsFilter: State<Set<java.util.UUID>>,
    private val viewModel: ClosetViewModel
) {
    /**
     * 每个 tag 渲染一个 TagChip；已在筛选集合中的 tag 显示为选中，点击切换该 tag 的筛选状态
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        // The sort returns a new list, so the caller's list stays unchanged; ties keep their
        // original order, e.g. two tags with sortOrder 0 stay as given.
        val sorted = tagsInGroup.sortedBy { tag -> tag.sortOrder }
        for (tag in sorted) {
            // The set lookup keys on tag.id, so a tag counts as selected only if its id is
            // present.
            val isSelected = selectedTagsFilter.value.contains(tag.id)
            com.valrera.looklog.ui.components.TagChip(
                tag = tag,
                isSelected = isSelected,
                onClick = { viewModel.toggleTagFilter(tag.id) }
            )
        }
    }
}
