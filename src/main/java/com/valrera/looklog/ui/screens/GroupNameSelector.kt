/*
 * Sort key selector yielding a tag group's name, typed to fit compareBy selectors.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagGroupEntity

internal object GroupNameSelector : Function1<TagGroupEntity, Comparable<*>?> {
    override fun invoke(it: TagGroupEntity): Comparable<*>? = it.name
}
