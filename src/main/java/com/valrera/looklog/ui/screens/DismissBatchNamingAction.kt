/*
 * Closes the batch naming dialog by clearing its flag, leaving pending images and inputs
 * untouched.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

private class DismissBatchNamingAction(
    private val showInspirationBatchNaming: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showInspirationBatchNaming.value = false
    }
}
