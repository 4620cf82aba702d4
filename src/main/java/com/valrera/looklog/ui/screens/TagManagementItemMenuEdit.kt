/*
 * Binds one tag to the edit callback so it can serve as a no-argument menu handler.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagEntity

private class TagManagementItemMenuEdit(
    private val onEdit: (TagEntity) -> Unit,
    private val tag: TagEntity,
) : () -> Unit {
    override fun invoke() {
        onEdit(tag)
    }
}
