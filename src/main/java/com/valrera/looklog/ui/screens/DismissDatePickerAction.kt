/*
 * Dismiss handler that only hides the date picker and leaves any stored purchase date untouched.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDatePickerAction(
    private val showDatePickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDatePickerDialog.value = false
    }
}
