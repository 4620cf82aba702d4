package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the remove-background default, which is true when unset.
internal class AddClothingScreenPreferencesCollector(
 private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * A missing key yields true, so background removal is on until the user turns it off.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[REMOVE_BACKGROUND_BY_DEFAULT_KEY] ?: true)
    }
}
