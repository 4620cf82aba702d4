package com.valrera.looklog.ui.theme

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import com.valrera.looklog.ui.screens.SaveThemeModeEdit
import com.valrera.looklog.ui.screens.ThemeModeFlow
import com.valrera.looklog.ui.screens.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds the app-wide theme choice. It is stored in the app's DataStore as "light", "dark" or
 * "system" (THEME_MODE_KEY); an unset key means follow the system.
 */
object ThemeManager {
    private val _themeMode = mutableStateOf(ThemeMode.SYSTEM)
    val themeMode: State<ThemeMode> = _themeMode

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Reads the stored mode before the first frame, so the app does not start in the wrong theme.
    fun initialize(context: Context) {
        val stored = runBlocking { ThemeModeFlow(context.applicationContext.dataStore.data).first() }
        _themeMode.value = ThemeMode.values().find { it.name.equals(stored, ignoreCase = true) } ?: ThemeMode.SYSTEM
    }

    fun setThemeMode(context: Context, mode: ThemeMode) {
        _themeMode.value = mode
        val appContext = context.applicationContext
        scope.launch { appContext.dataStore.edit(SaveThemeModeEdit(mode.name.lowercase())) }
    }

    @Composable
    fun isDarkTheme(): Boolean = when (themeMode.value) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
}
