/*
 * Forwards the price flag from every Preferences snapshot to the wrapped Boolean collector.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowPriceCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The value defaults to true when the key has never been written.
        collector.emit(value[SHOW_PRICE_KEY] ?: true)
    }
}
