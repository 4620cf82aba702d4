/*
 * Click handler that opens the create dialog by setting the shared flag to true. It never sets the
 * flag back to false.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class TagManagementScreenShowCreate(
    private val showCreateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreateDialog.value = true
    }
}
