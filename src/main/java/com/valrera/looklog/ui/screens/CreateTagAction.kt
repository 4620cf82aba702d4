package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID

/**
 * The created tag is added to the selection and the dialog closed only once the view model reports
 * success.
 */
internal class CreateTagAction(
  private val viewModel: ClosetViewModel,
  private val selectedTags: MutableState<Set<UUID>>,
  private val showCreateTagDialogState: MutableState<Boolean>
) : (TagEntity) -> Unit {
  override fun invoke(tag: TagEntity) {
    viewModel.createTag(
      tag,
      CreateTagResultHandler(selectedTags = selectedTags, showCreateTagDialogState = showCreateTagDialogState)
    )
  }
}
