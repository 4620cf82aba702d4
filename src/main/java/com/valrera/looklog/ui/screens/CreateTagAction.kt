/*
 * Two handlers that pass a new tag to ClosetViewModel.createTag along with a result callback. The
 * callback from CreateTagAction also adds the created tag's id to the selected set. The callback
 * from TagManagementCreateTagAction only closes its dialog, and only on success.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID

internal class CreateTagAction(
  private val viewModel: ClosetViewModel,
  private val selectedTags: MutableState<Set<UUID>>,
  private val showCreateTagDialogState: MutableState<Boolean>
) : (TagEntity) -> Unit {
  override fun invoke(tag: TagEntity) {
    // The callback gets both states, so a successful result can select the tag and also close the
    // dialog.
    viewModel.createTag(
      tag,
      CreateTagResultHandler(selectedTags = selectedTags, showCreateTagDialogState = showCreateTagDialogState)
    )
  }
}

internal class TagManagementCreateTagAction(
    private val closetViewModel: ClosetViewModel,
    private val showCreateDialogState: MutableState<Boolean>
) : (TagEntity) -> Unit {
    override fun invoke(tag: TagEntity) {
        closetViewModel.createTag(
            tag,
            TagCreatedCallback(showCreateDialogState)
        )
    }
}

// Closes the create dialog once the tag has been stored.
private class TagCreatedCallback(
    private val showCreateDialogState: MutableState<Boolean>
) : (Result<TagEntity>) -> Unit {
    /**
     * A failed result is ignored, so the create dialog stays open.
     */
    override fun invoke(result: Result<TagEntity>) {
        result
            .onSuccess { showCreateDialogState.value = false }
            .onFailure { }
    }
}
