/*
 * Dismiss handler that only closes the date picker and leaves any purchase date untouched.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class DatePickerDismissAction(private val showDatePickerState: MutableState<Boolean>) :
  () -> Unit {
  override fun invoke() {
    setShowDatePicker(showDatePickerState, false)
  }
}
