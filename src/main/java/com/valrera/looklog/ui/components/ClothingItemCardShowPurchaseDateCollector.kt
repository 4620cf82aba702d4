/*
 * Collects Preferences snapshots and forwards, for each one, whether the purchase date should
 * show, to the wrapped Boolean collector.
 */
package com.valrera.looklog.ui.components

import androidx.datastore.preferences.core.Preferences
import com.valrera.looklog.ui.screens.SHOW_PURCHASE_DATE_KEY
import kotlinx.coroutines.flow.FlowCollector

/**
 * 控制 [ClothingItemCard] 是否显示"购买日期"字段。
 *
 * 从 DataStore 的 Preferences 读取开关再交给下游；未设置时默认隐藏（false）。
 */
class ClothingItemCardShowPurchaseDateCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * Only a missing key falls back; for example, a snapshot holding true emits true, and an empty
     * snapshot emits false.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SHOW_PURCHASE_DATE_KEY] ?: false)
    }
}
