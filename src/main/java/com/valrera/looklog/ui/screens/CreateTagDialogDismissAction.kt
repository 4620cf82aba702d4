/*
 * Dismiss handler for the create-tag dialog that passes false to setShowCreateTagDialog and does
 * nothing more.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateTagDialogDismissAction(private val showCreateTagDialogState: MutableState<Boolean>) :
  () -> Unit {
  override fun invoke() {
    setShowCreateTagDialog(showCreateTagDialogState, false)
  }
}
