/*
 * Exposes a Preferences flow as a Flow<Unit>. Each collect subscribes to the upstream and sends
 * every emission through a new DisplaySettingsCollector, which writes the seven visibility states
 * before passing Unit on. The state objects are shared by all collections, so two concurrent
 * collectors write the same MutableState instances. Downstream only learns that an update happened
 * and reads the actual flags from the states.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将上游 Preferences Flow 映射为 Unit Flow，供 DisplaySettingsScreen 使用。
 * 构造参数为 7 个 MutableState<Boolean>；collect 时用 DisplaySettingsCollector 收集并更新状态。
 */
class DisplaySettingsMappedFlow(
    private val flow: Flow<Preferences>,
    private val show_category_state: MutableState<Boolean>,
    private val show_cost_per_wear_state: MutableState<Boolean>,
    private val show_season_status_state: MutableState<Boolean>,
    private val show_wear_count_state: MutableState<Boolean>,
    private val show_price_state: MutableState<Boolean>,
    private val show_note_state: MutableState<Boolean>,
    private val show_purchase_date_state: MutableState<Boolean>
) : Flow<Unit> {
    /**
     * Returns only after the upstream flow finishes, fails or is cancelled.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(
            DisplaySettingsCollector<Any?>(
                collector = collector,
                show_category_state = show_category_state,
                show_cost_per_wear_state = show_cost_per_wear_state,
                show_season_status_state = show_season_status_state,
                show_wear_count_state = show_wear_count_state,
                show_price_state = show_price_state,
                show_note_state = show_note_state,
                show_purchase_date_state = show_purchase_date_state
            )
        )
    }
}
