/*
 * Shows the date picker's current selection as a year-month-day label, padded more on the start
 * side than on the other sides.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
internal fun SelectedDateText(datePickerState: DatePickerState) {
    // Formats in the default locale, in UTC like the picker's millis; the placeholder shows until a date is picked.
    val text =
        datePickerState.selectedDateMillis
            ?.let { millis ->
                SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date(millis))
            } ?: "选择日期"
    Text(
        text = text,
        modifier =
            Modifier.padding(
                start = 24.dp,
                top = 12.dp,
                end = 12.dp,
                bottom = 12.dp
            )
    )
}
