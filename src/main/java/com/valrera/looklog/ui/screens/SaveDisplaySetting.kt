package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Changes only the given MutablePreferences; whether anything is saved depends on how the caller
 * commits them.
 */
private suspend fun saveDisplaySetting(preferences: MutablePreferences, key: Preferences.Key<Boolean>, value: Boolean) {
    preferences[key] = value
}

/**
 * Writes one display switch in the background; the caller has already updated its own state.
 */
fun saveDisplaySettings(scope: CoroutineScope, context: Context, key: Preferences.Key<Boolean>, value: Boolean) {
    scope.launch { context.dataStore.edit { saveDisplaySetting(it, key, value) } }
}
