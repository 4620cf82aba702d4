/*
 * Raises the date picker dialog flag; whoever observes showDatePickerDialog shows the dialog.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 打开日期选择器
 */
internal class OpenDatePicker(
    private val showDatePickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDatePickerDialog.value = true
    }
}
