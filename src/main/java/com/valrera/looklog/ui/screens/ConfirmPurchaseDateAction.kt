/*
 * Confirm handler for the purchase-date picker: it stores the picked day as a local-midnight Date
 * and closes the dialog.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date

internal class ConfirmPurchaseDateAction(
    private val datePickerState: DatePickerState,
    private val editPurchaseDate: MutableState<Date?>,
    private val showDatePickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Without a selection the stored date is left as is, but the dialog still closes.
        datePickerState.selectedDateMillis?.let { millis ->
            // The picker's millis are UTC midnight of the picked day, so the day is read in UTC.
            val zdt = Instant.ofEpochMilli(millis)
                .atZone(ZoneOffset.UTC)

            val cal = Calendar.getInstance().apply {
                // clear() zeroes the time fields, so the Date is local midnight rather than the
                // current clock time.
                clear()
                set(
                    zdt.year,
                    zdt.monthValue - 1,  // Calendar月份0基
                    zdt.dayOfMonth
                )
            }
            editPurchaseDate.value = cal.time
        }
        showDatePickerDialog.value = false
    }
}
