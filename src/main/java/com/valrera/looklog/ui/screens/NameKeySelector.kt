/*
 * Maps a tag group to its name string, as a reusable key-selector function object.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagGroupEntity

internal object NameKeySelector : (TagGroupEntity) -> String {
    override fun invoke(it: TagGroupEntity): String = it.name
}
