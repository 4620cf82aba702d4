package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Changes only the given MutablePreferences; whether anything is saved depends on how the caller
 * commits them.
 */
private suspend fun saveDisplaySetting(preferences: MutablePreferences, key: Preferences.Key<Boolean>, value: Boolean) {
    preferences[key] = value
}
