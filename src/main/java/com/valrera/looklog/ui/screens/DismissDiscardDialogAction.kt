/*
 * Dismiss handler that hides the discard-confirmation dialog without saving or navigating
 * anywhere.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDiscardDialogAction(
    private val showDiscardConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDiscardConfirmDialog.value = false
    }
}
