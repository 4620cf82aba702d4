/*
 * Dismiss action for the delete dialog: it only clears the visibility flag and leaves the item
 * untouched.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class DeleteDismiss(
    private val showDeleteConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                    showDeleteConfirmDialog.value = false
    }
}
