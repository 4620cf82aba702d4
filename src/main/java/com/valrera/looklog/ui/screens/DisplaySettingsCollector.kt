/*
 * Turns each upstream value into Preferences, copies seven Boolean display flags into their
 * Compose states, and then signals downstream with Unit. When a key is missing, its default
 * applies: category, note and purchase date are off, while cost per wear, season status, wear
 * count and price are on. All seven state writes finish before the downstream emit, so anything
 * reacting to that Unit reads the updated flags.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * 从 Preferences 上游映射后的收集器：更新 7 个可见性状态并发射给 [collector]。
 */
class DisplaySettingsCollector<T>(
    private val collector: FlowCollector<Unit>,
    private val show_category_state: MutableState<Boolean>,
    private val show_cost_per_wear_state: MutableState<Boolean>,
    private val show_season_status_state: MutableState<Boolean>,
    private val show_wear_count_state: MutableState<Boolean>,
    private val show_price_state: MutableState<Boolean>,
    private val show_note_state: MutableState<Boolean>,
    private val show_purchase_date_state: MutableState<Boolean>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The value must be Preferences; any other type throws ClassCastException here, before any
        // state is written.
        val preferences = value as Preferences
        show_category_state.value = preferences[SHOW_CATEGORY_KEY] ?: false
        show_cost_per_wear_state.value = preferences[SHOW_COST_PER_WEAR_KEY] ?: true
        show_season_status_state.value = preferences[SHOW_SEASON_STATUS_KEY] ?: true
        show_wear_count_state.value = preferences[SHOW_WEAR_COUNT_KEY] ?: true
        show_price_state.value = preferences[SHOW_PRICE_KEY] ?: true
        show_note_state.value = preferences[SHOW_NOTE_KEY] ?: false
        show_purchase_date_state.value = preferences[SHOW_PURCHASE_DATE_KEY] ?: false
        collector.emit(Unit)
    }
}
