package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagEntity

private fun deleteTagAction(onDelete: (TagEntity) -> Unit, tag: TagEntity): () -> Unit {
    return { onDelete(tag) }
}
