/*
 * Callback that closes the create dialog by clearing its shared visibility flag.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class HideCreateDialog(
    private val showCreateDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateDialogState.value = false
    }
}
