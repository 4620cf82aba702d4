/*
 * Adapts a Preferences flow into a Boolean flow by wrapping each downstream collector in
 * AddClothingScreenPreferencesCollector, which turns every emission into the remove-background
 * flag.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AddClothingScreenPreferencesFlow(
 private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call to collect starts its own collection of upstream, and values reach the
        // downstream collector one at a time in upstream order.
        upstream.collect(com.valrera.looklog.ui.screens.AddClothingScreenPreferencesCollector(collector))
    }
}
