/*
 * Renders the three control FilterChips of the closet filter FlowRow: a group-by-tags toggle, a
 * select-all chip and a clear-filter chip. The two State fields are read inside the composable, so
 * changes to them recompose the chips. allTagIds and isAllSelected are plain values fixed when the
 * instance is built, so the caller must build a new instance for these chips to show new values.
 * The click handlers are built during composition and capture those values as they were then.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.valrera.looklog.viewmodels.ClosetViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * ClosetScreen 筛选区 FlowRow 内容：按标签分组、全选、清除筛选三个 FilterChip
 */
internal class FilterChipsContent(
    private val allTagIds: Set<java.util.UUID>,
    private val isAllSelected: Boolean,
    private val groupByTags: State<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: ClosetViewModel,
    private val selectedTagsFilter: State<Set<java.util.UUID>>
) {
    /**
     * Emits the chips in a fixed order; being an extension on FlowRowScope, it can only be called
     * inside a FlowRow.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        // 第 1 个 Chip：按标签分组（toggle groupByTags.value）
        androidx.compose.material3.FilterChip(
            selected = groupByTags.value,
            onClick = com.valrera.looklog.ui.screens.ToggleGroupByTagsAction(
                scope = scope,
                context = context,
                groupByTags = groupByTags
            ),
            label = { Text("按标签分组") },
            leadingIcon = null
        )

        // 第 2 个 Chip：全选（没有任何标签时禁用）
        val enabled = !allTagIds.isEmpty()
        // isAllSelected is passed to both selected and the click action, so a click acts on the
        // state from the last composition; with no tags the chip is disabled but still shows
        // isAllSelected.
        androidx.compose.material3.FilterChip(
            selected = isAllSelected,
            onClick = com.valrera.looklog.ui.screens.ToggleTagFilterAction(
                isAllSelected = isAllSelected,
                viewModel = viewModel,
                allTagIds = allTagIds
            ),
            label = { Text("全选") },
            leadingIcon = null,
            enabled = enabled
        )

        // 第 3 个 Chip：清除筛选（selectedTagsFilter isEmpty 时 FilterChip selected=true 反显）
        val selectedTagsFilterEmpty = selectedTagsFilter.value.isEmpty()
        // Shows as selected exactly when the filter set is empty, e.g. after the click calls
        // clearTagFilter, so the chip doubles as the "no filter" indicator.
        androidx.compose.material3.FilterChip(
            selected = selectedTagsFilterEmpty,
            onClick = { viewModel.clearTagFilter() },
            label = { Text("全部") },
            leadingIcon = null
        )
    }
}
