package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.MutablePreferences

// DataStore edit block that stores the selected theme mode.
internal class SaveThemeModeEdit(
    private val mode: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Replaces any earlier stored mode; DataStore commits this edit atomically.
        preferences[THEME_MODE_KEY] = mode
    }
}
