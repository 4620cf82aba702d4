/*
 * Binds one tag group to an edit handler and passes that group on each invocation.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagGroupEntity

internal class EditGroupClick(
    private val onEdit: (TagGroupEntity) -> Unit,
    private val group: TagGroupEntity
) : () -> Unit {
    override fun invoke() {
        onEdit(group)
    }
}
