/*
 * Text-field change handler that forwards each edit to setNewCategoryText, with no trimming or
 * validation.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class NewCategoryTextChangeAction(private val newCategoryTextState: MutableState<String>) :
  (String) -> Unit {
  override fun invoke(it: String) {
    setNewCategoryText(newCategoryTextState, it)
  }
}
