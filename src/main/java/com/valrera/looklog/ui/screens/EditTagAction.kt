/*
 * Binds the tag into onEdit, giving a no-argument click callback.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagEntity

private fun editTagAction(onEdit: (TagEntity) -> Unit, tag: TagEntity): () -> Unit {
    return { onEdit(tag) }
}
