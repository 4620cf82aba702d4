/*
 * Turns each Preferences snapshot into an (enabled, hasUri) pair and emits it to the wrapped
 * collector.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

class AutoBackupStateCollector(
    private val collector: FlowCollector<Pair<Boolean, Boolean>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val enabled = value[AUTO_BACKUP_ENABLED_KEY] ?: false
        val uriStr = value[AUTO_BACKUP_URI_KEY]
        // An absent, empty or whitespace-only URI string counts as no URI, and a missing enabled
        // flag reads as false.
        val hasUri = uriStr != null && uriStr.isNotBlank()
        collector.emit(Pair(enabled, hasUri))
    }
}
