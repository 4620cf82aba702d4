/*
 * Click handler that only raises the flag for the delete confirmation dialog.
 */
package com.valrera.looklog.ui.screens

internal class ShowDeleteConfirmClick(
    private val showDeleteConfirmDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmDialog.value = true
    }
}
