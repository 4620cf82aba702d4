/*
 * Handles a tag-creation result by selecting the new tag and hiding the create-tag dialog.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import java.util.UUID

class OnTagCreated(private val selectedTags: MutableState<Set<UUID>>, private val showCreateTagDialog: MutableState<Boolean>) : (Result<TagEntity>) -> Unit {
  override fun invoke(result: Result<TagEntity>) {
    // On failure nothing changes: the selection stays as it was and the dialog remains open.
    result.onSuccess { tag ->
      selectedTags.value = selectedTags.value + tag.id
            showCreateTagDialog.value = false
        }
  }
}
