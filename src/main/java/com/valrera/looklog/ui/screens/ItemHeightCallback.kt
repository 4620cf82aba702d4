/*
 * Stores one category's measured height in a map keyed by category name each time it is invoked
 * with that height.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * 记录仍在可排序列表中的分类项的高度
 */
internal class ItemHeightCallback(
    private val localSortableCategories: SnapshotStateList<String>,
    private val category: String,
    private val itemHeights: SnapshotStateMap<String, Int>
) : (Int) -> Unit {
    override fun invoke(height: Int) {
        // A category absent from the sortable list gets no new entry or update.
        if (localSortableCategories.contains(category)) {
            itemHeights[category] = height
        }
    }
}
