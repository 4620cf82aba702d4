/*
 * Collects emitted lists of clothing UUIDs and writes each one into the Compose state it was
 * given, logging every list it receives.
 */
package com.valrera.looklog.ui.screens

import android.util.Log

import androidx.compose.runtime.MutableState

import java.util.UUID

import kotlinx.coroutines.flow.FlowCollector

internal class AssociatedClothingIdsCollector(
    private val associatedClothingIds: MutableState<List<UUID>>
) : FlowCollector<List<UUID>> {
    override suspend fun emit(value: List<UUID>) {
        Log.d("TimelineDetail", "收到新的关联衣物IDs: $value")
        associatedClothingIds.value = value
    }
}
