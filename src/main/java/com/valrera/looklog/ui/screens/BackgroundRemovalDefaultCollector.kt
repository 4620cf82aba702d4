/*
 * Maps each emitted Preferences snapshot to its REMOVE_BACKGROUND_BY_DEFAULT_KEY flag and passes
 * true downstream whenever the key is absent.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BackgroundRemovalDefaultCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[REMOVE_BACKGROUND_BY_DEFAULT_KEY] ?: true)
    }
}
