/*
 * Turns a stream of stored preferences into a stream of list-mode flags by collecting the upstream
 * through ListModeMapCollector.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ListModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ListModeMapCollector<Any?>(collector))
    }
}
