/*
 * Binds one tag to an edit callback, so invoking this calls onEdit with that tag.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagEntity

internal class TagRowEditAction(
    private val onEdit: (TagEntity) -> Unit,
    private val tag: TagEntity
) : () -> Unit {
    override fun invoke() {
        onEdit(tag)
    }
}
