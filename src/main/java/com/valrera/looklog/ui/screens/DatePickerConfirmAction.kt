/*
 * Confirms the purchase-date picker by storing the picked UTC day as a local Date, then closing
 * the picker.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date

internal class DatePickerConfirmAction(
  private val datePickerState: DatePickerState,
  private val purchaseDateState: MutableState<Date?>,
  private val showDatePickerState: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    // If no day is picked, the purchase date stays as it is, but the picker still closes.
    datePickerState.selectedDateMillis?.let { millis ->
      val instant = Instant.ofEpochMilli(millis)
      // The picker's millis are UTC midnight of the picked day, so the day is read in UTC.
      val zdt = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC)
      val calendar = Calendar.getInstance()
      // Calendar months are zero-based, so March is 2. The current local time of day is kept
      // because only the date fields are set.
      calendar.set(zdt.year, zdt.monthValue - 1, zdt.dayOfMonth)
      setPurchaseDate(purchaseDateState, calendar.time)
    }
    setShowDatePicker(showDatePickerState, false)
  }
}
