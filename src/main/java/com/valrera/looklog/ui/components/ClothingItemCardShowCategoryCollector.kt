/*
 * Turns each Preferences snapshot it is given into one Boolean for the wrapped collector, so a
 * preferences flow can drive the category switch.
 */
package com.valrera.looklog.ui.components

import androidx.datastore.preferences.core.Preferences
import com.valrera.looklog.ui.screens.SHOW_CATEGORY_KEY
import kotlinx.coroutines.flow.FlowCollector

/**
 * 控制 [ClothingItemCard] 是否显示分类信息。
 *
 * 从 DataStore 的 Preferences 读取开关再交给下游；未设置时默认为 false。
 */
class ClothingItemCardShowCategoryCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * Each snapshot emits once, even if unchanged; a snapshot without the key emits false, and a
     * stored true emits true.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SHOW_CATEGORY_KEY] ?: false)
    }
}
