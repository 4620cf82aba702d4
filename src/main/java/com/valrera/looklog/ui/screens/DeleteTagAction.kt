/*
 * Builds no-argument callbacks that delete a tag, either through a caller's handler or through the
 * closet view model.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.viewmodels.ClosetViewModel

private fun deleteTagAction(onDelete: (TagEntity) -> Unit, tag: TagEntity): () -> Unit {
    return { onDelete(tag) }
}

internal class DeleteTagAction(
    private val closetViewModel: ClosetViewModel,
    private val tag: TagEntity,
    private val tagToDelete: MutableState<TagEntity?>
) : () -> Unit {
    override fun invoke() {
        // Only the tag's id is sent, and the result goes to a handler wrapping tagToDelete.
        closetViewModel.deleteTag(tag.id, TagDeleteResultHandler(tagToDelete))
    }
}
