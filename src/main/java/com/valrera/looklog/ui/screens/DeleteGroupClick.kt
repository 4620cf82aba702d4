/*
 * Binds one tag group to a delete handler and passes that group on each invocation.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagGroupEntity

internal class DeleteGroupClick(
    private val onDelete: (TagGroupEntity) -> Unit,
    private val group: TagGroupEntity
) : () -> Unit {
    override fun invoke() {
        onDelete(group)
    }
}
