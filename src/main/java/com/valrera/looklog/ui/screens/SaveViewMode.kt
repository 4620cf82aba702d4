/*
 * Writes the isListMode flag straight into preferences as a boolean.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveViewMode(isListMode: Boolean) {
    set(IS_LIST_MODE_KEY, isListMode)
}
