/*
 * Stores the selected seasons as a single comma-joined string of enum constant names.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.MutablePreferences
import com.valrera.looklog.model.Season

suspend fun MutablePreferences.saveSeasonFilter(seasons: Set<Season>) {
    set(SELECTED_SEASONS_KEY, seasons.joinToString(",") { it.name })
}
