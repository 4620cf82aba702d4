package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ClothingItemListCardNoteCollector<T>(
    private val collector: FlowCollector<Any?>,
) : FlowCollector<Any?> {

    /**
     * Emits whether notes are shown, defaulting to false when the preference is unset.
     */
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences; null or any other value throws ClassCastException here.
        val preferences = value as Preferences
        collector.emit(preferences[SHOW_NOTE_KEY] ?: false)
    }
}
