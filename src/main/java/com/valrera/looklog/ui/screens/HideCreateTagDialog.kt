/*
 * Closes the create-tag dialog by setting its shared visibility state to false.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

class HideCreateTagDialog(private val showCreateTagDialog: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
        showCreateTagDialog.value = false
    }
}
