/*
 * Adapts a Preferences flow into a Boolean flow. Each collect subscribes to the source through
 * BackgroundRemovalDefaultCollector, so the source is only read while this flow is collected.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackgroundRemovalDefaultFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BackgroundRemovalDefaultCollector(collector))
    }
}
