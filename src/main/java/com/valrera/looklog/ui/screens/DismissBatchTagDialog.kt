/*
 * Dismiss callback that only sets the batch tag dialog's shown state to false, leaving the
 * selection and pending tags as they are.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissBatchTagDialog(
    private val showBatchTagDialogState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        writeShowBatchTagDialog(showBatchTagDialogState, false)
    }
}
