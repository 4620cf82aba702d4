/*
 * Tag-creation callback: on success it selects the new tag's id and closes the dialog. A failure
 * does nothing.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import java.util.UUID

internal class CreateTagResultHandler(
  private val selectedTags: MutableState<Set<UUID>>,
  private val showCreateTagDialogState: MutableState<Boolean>
) : (Result<TagEntity>) -> Unit {
  override fun invoke(result: Result<TagEntity>) {
    if (result.isSuccess) {
      val createdTag = result.getOrThrow()
      // The read-only set is copied, the id is added, and the copy is assigned back. An id that is
      // already selected leaves the contents unchanged.
      val current = selectedTags.value.toMutableSet()
      current.add(createdTag.id)
      selectedTags.value = current
      setShowCreateTagDialog(showCreateTagDialogState, false)
    }
  }
}
