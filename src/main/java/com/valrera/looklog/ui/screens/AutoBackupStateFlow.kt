/*
 * Exposes a Preferences flow as a flow of (enabled, hasUri) pairs: each collection collects the
 * source once and routes every snapshot through AutoBackupStateCollector.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences

import kotlin.Pair

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoBackupStateFlow(
    private val source: Flow<Preferences>
) : Flow<Pair<Boolean, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Boolean>>) {
        source.collect(AutoBackupStateCollector(collector))
    }
}
