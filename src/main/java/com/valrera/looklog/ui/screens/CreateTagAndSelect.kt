/*
 * Passes a new tag to the view model for creation, as a function object over shared screen state.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID

class CreateTagAndSelect(private val viewModel: ClosetViewModel, private val selectedTags: MutableState<Set<UUID>>, private val showCreateTagDialog: MutableState<Boolean>) : (TagEntity) -> Unit {
  override fun invoke(tag: TagEntity) {
    // The callback gets the same two states, so a successful result selects the new tag and closes
    // the dialog.
    viewModel.createTag(tag, OnTagCreated(selectedTags, showCreateTagDialog))
  }
}
