/*
 * Adapts a Preferences flow into season-status visibility flags, calling the wrapped collector
 * once for every snapshot received.
 */
package com.valrera.looklog.ui.components

import androidx.datastore.preferences.core.Preferences
import com.valrera.looklog.ui.screens.SHOW_SEASON_STATUS_KEY
import kotlinx.coroutines.flow.FlowCollector

/**
 * 控制 [ClothingItemCard] 是否显示"季节状态"信息。
 *
 * 从 DataStore 的 Preferences 读取开关再交给下游；未设置时默认为 true。
 */
class ClothingItemCardShowSeasonStatusCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * Downstream emission suspends this call; a snapshot lacking the key emits true, while a
     * stored false hides the status.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SHOW_SEASON_STATUS_KEY] ?: true)
    }
}
