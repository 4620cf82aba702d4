/*
 * Shows the exposed dropdown's trailing arrow, with its expanded look taken from the shared
 * dropdown flag.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun GroupDropdownTrailingIcon(showGroupDropdown: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = showGroupDropdown.value)
}
