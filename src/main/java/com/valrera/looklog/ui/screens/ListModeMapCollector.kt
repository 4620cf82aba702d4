/*
 * Maps each preferences snapshot to its list-mode value and forwards it to the downstream
 * collector.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ListModeMapCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits false, meaning not list mode.
        collector.emit(value[IS_LIST_MODE_KEY] ?: false)
    }
}
