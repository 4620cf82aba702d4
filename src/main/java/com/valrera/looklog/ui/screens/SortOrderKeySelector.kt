/*
 * Maps a tag group to its integer sortOrder, as a reusable key-selector function object.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagGroupEntity

internal object SortOrderKeySelector : (TagGroupEntity) -> Int {
    override fun invoke(it: TagGroupEntity): Int = it.sortOrder
}
