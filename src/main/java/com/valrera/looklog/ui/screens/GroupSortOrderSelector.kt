/*
 * Sort key selector yielding a tag group's sortOrder, typed as a nullable Comparable for
 * compareBy.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagGroupEntity

internal object GroupSortOrderSelector : Function1<TagGroupEntity, Comparable<*>?> {
    override fun invoke(it: TagGroupEntity): Comparable<*>? = it.sortOrder
}
