/*
 * Writes each emitted list-mode flag into the Compose state, so the latest emission always wins.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ListModeCollector(
    private val isListMode: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        isListMode.value = value
    }
}
