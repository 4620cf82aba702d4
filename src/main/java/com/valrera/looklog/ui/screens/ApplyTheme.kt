package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valrera.looklog.ui.theme.ThemeManager
import com.valrera.looklog.ui.theme.ThemeMode

// Picking the current mode again only closes the sheet.
fun applyTheme(currentMode: ThemeMode, context: Context, showThemeSheet: MutableState<Boolean>, mode: ThemeMode) {
    if (mode != currentMode) ThemeManager.setThemeMode(context, mode)
    showThemeSheet.value = false
}
