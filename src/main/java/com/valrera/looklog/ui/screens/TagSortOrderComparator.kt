/*
 * Orders TagEntity values by sortOrder ascending for use with sorting calls.
 */
package com.valrera.looklog.ui.screens

/**
 * 按 sortOrder 升序比较两个标签
 */
internal class TagSortOrderComparator : Comparator<com.valrera.looklog.data.entities.TagEntity> {
    override fun compare(a: com.valrera.looklog.data.entities.TagEntity, b: com.valrera.looklog.data.entities.TagEntity): Int {
        // compareValues returns negative, zero or positive; null sorts before any value.
        return kotlin.comparisons.compareValues(a.sortOrder, b.sortOrder)
    }
}
