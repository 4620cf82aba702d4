/*
 * Dismiss handler for the add-category dialog: it always turns the dialog flag off and resets the
 * typed text to an empty string.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class AddCategoryDismissAction(
  private val showAddCategoryDialogState: MutableState<Boolean>,
  private val newCategoryTextState: MutableState<String>
) : () -> Unit {
  override fun invoke() {
    setShowAddCategoryDialog(showAddCategoryDialogState, false)
    setNewCategoryText(newCategoryTextState, "")
  }
}
