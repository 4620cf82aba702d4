/*
 * Turns each Preferences snapshot into the cost-per-wear Boolean and emits it to the wrapped
 * collector.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowCostPerWearCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key is sent as true, so this flag counts as on until something stores false.
        collector.emit(value[SHOW_COST_PER_WEAR_KEY] ?: true)
    }
}
