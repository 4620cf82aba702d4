/*
 * Binds one tag to the delete callback so it can serve as a no-argument click handler.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagEntity

private class SimpleTagItemDeleteAction(
    private val onDelete: (TagEntity) -> Unit,
    private val tag: TagEntity,
) : () -> Unit {
    override fun invoke() {
        onDelete(tag)
    }
}
