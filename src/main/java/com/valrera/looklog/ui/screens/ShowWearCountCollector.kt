/*
 * Adapts a Preferences flow to the wrapped Boolean collector by reading the wear-count flag.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowWearCountCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key gives true, and equal values from consecutive snapshots are each emitted
        // again.
        collector.emit(value[SHOW_WEAR_COUNT_KEY] ?: true)
    }
}
