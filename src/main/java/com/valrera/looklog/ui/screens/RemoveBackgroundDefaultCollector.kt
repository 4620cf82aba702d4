/*
 * Maps each Preferences snapshot to the remove-background-by-default flag and emits it downstream.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RemoveBackgroundDefaultCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads as true, so background removal stays on until it is turned off.
        val removeBackgroundDefault = value[REMOVE_BACKGROUND_BY_DEFAULT_KEY] ?: true
        collector.emit(removeBackgroundDefault)
    }
}
