/*
 * Wraps a Preferences flow as a Boolean flow of the remove-background default; each collection
 * runs the source through RemoveBackgroundDefaultCollector.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RemoveBackgroundDefaultFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RemoveBackgroundDefaultCollector(collector))
    }
}
