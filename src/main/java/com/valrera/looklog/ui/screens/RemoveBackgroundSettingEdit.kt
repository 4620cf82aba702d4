package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Builds a block for dataStore.edit that writes only this one key.
 */
fun removeBackgroundSettingEdit(enabled: Boolean): suspend MutablePreferences.() -> Unit = {
    this[REMOVE_BACKGROUND_BY_DEFAULT_KEY] = enabled
}
