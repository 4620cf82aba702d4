/*
 * Receives (enabled, hasUri) pairs, such as those from AutoBackupStateFlow, and writes each part
 * into its own Compose MutableState, so readers of those states see the latest values.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

internal class AutoBackupStateUpdater(
    private val autoBackupEnabled: MutableState<Boolean>,
    private val hasAutoBackupUri: MutableState<Boolean>
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (enabled, hasUri) = value
        autoBackupEnabled.value = enabled
        hasAutoBackupUri.value = hasUri
    }
}
