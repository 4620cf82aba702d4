/*
 * Resets seven display switches to fixed defaults when invoked as a plain function: the Compose
 * states change first so the screen updates at once, then a coroutine in the given scope stores
 * the same values in the preferences DataStore.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResetDisplaySettings(
    private val showCategory: MutableState<Boolean>,
    private val showCostPerWear: MutableState<Boolean>,
    private val showSeasonStatus: MutableState<Boolean>,
    private val showWearCount: MutableState<Boolean>,
    private val showPrice: MutableState<Boolean>,
    private val showNote: MutableState<Boolean>,
    private val showPurchaseDate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Defaults: category, note and purchase date are off; cost per wear, season status, wear
        // count and price are on.
        showCategory.value = false
        showCostPerWear.value = true
        showSeasonStatus.value = true
        showWearCount.value = true
        showPrice.value = true
        showNote.value = false
        showPurchaseDate.value = false
        scope.launch {
            // edit writes all seven keys in one atomic transaction.
            context.dataStore.edit { preferences ->
                preferences[SHOW_CATEGORY_KEY] = false
                preferences[SHOW_COST_PER_WEAR_KEY] = true
                preferences[SHOW_SEASON_STATUS_KEY] = true
                preferences[SHOW_WEAR_COUNT_KEY] = true
                preferences[SHOW_PRICE_KEY] = true
                preferences[SHOW_NOTE_KEY] = false
                preferences[SHOW_PURCHASE_DATE_KEY] = false
            }
        }
    }
}
