package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleBackupSectionAction(
    private val backupSectionVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Flips the flag, so repeated clicks alternate between shown and hidden.
        backupSectionVisible.value = !backupSectionVisible.value
    }
}
