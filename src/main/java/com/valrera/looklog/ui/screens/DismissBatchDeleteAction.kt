/*
 * Closes the batch-delete confirmation by clearing its flag, leaving the selection and selection
 * mode untouched.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissBatchDeleteAction(
    private val showConfirmBatchDelete: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showConfirmBatchDelete.value = false
    }
}
