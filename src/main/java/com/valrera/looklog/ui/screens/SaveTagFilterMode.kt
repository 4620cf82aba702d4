/*
 * Writes the tag filter mode into preferences under its enum constant name.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.MutablePreferences
import com.valrera.looklog.viewmodels.TagFilterMode

suspend fun MutablePreferences.saveTagFilterMode(mode: TagFilterMode) {
    set(TAG_FILTER_MODE_KEY, mode.name)
}
