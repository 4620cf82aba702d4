/*
 * A FlowCollector that, for each emitted id list, logs whether the clothing item id is in it,
 * tagged with the timeline image id, and changes no state.
 */
package com.valrera.looklog.viewmodels

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import java.util.UUID

class VerifyAssociationCollector(
    private val clothingItemId: UUID,
    private val timelineImageId: UUID
) : FlowCollector<List<UUID>> {
    override suspend fun emit(value: List<UUID>) {
        val exists = value.contains(clothingItemId)
        Log.d(
            "TimelineViewModel",
            "验证关联 $timelineImageId - $clothingItemId: ${if (exists) "存在" else "不存在"}"
        )
    }
}
