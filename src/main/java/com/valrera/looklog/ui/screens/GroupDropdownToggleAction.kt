/*
 * Callback that writes each requested expanded value into the dropdown flag.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

private fun groupDropdownToggleAction(showGroupDropdown: MutableState<Boolean>): (Boolean) -> Unit = { 
    showGroupDropdown.value = it
}
