/*
 * Wraps a Boolean collector so it can collect a Preferences flow, emitting one note-visibility
 * flag per received snapshot.
 */
package com.valrera.looklog.ui.components

import androidx.datastore.preferences.core.Preferences
import com.valrera.looklog.ui.screens.SHOW_NOTE_KEY
import kotlinx.coroutines.flow.FlowCollector

/**
 * 控制 [ClothingItemCard] 是否显示"备注"字段。
 *
 * 从 DataStore 的 Preferences 读取开关再交给下游；未设置时默认隐藏（false）。
 */
class ClothingItemCardShowNoteCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * Suspends until the downstream collector has handled the flag; an empty Preferences object
     * produces false here.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SHOW_NOTE_KEY] ?: false)
    }
}
