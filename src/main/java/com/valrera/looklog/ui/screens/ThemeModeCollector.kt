/*
 * Casts each value to Preferences and forwards its theme mode to the wrapped collector, or
 * "system" when the key is unset.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        val themeMode = preferences[THEME_MODE_KEY] ?: "system"
        collector.emit(themeMode)
    }
}
