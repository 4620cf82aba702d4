/*
 * Click handler that confirms the add-category dialog, using the typed text both as a new category
 * and as the chosen category.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.viewmodels.ClosetViewModel

internal class AddCategoryConfirmAction(
  private val viewModel: ClosetViewModel,
  private val newCategoryTextState: MutableState<String>,
  private val categoryState: MutableState<String>,
  private val showAddCategoryDialogState: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    // Text such as "  " counts as blank, so nothing runs and the dialog stays open with its text
    // unchanged.
    if (getNewCategoryText(newCategoryTextState).isNotBlank()) {
      viewModel.addCategory(getNewCategoryText(newCategoryTextState))
      setCategory(categoryState, getNewCategoryText(newCategoryTextState))
      setNewCategoryText(newCategoryTextState, "")
      setShowAddCategoryDialog(showAddCategoryDialogState, false)
    }
  }
}
