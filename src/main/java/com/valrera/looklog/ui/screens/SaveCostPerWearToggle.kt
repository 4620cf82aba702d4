/*
 * Switch callback for the cost-per-wear flag: it updates the Compose state immediately, then hands
 * SHOW_COST_PER_WEAR_KEY and the checked value to saveDisplaySettings.
 */
package com.valrera.looklog.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class SaveCostPerWearToggle(
    private val showCostPerWear: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showCostPerWear.value = checked
        saveDisplaySettings(scope, context, SHOW_COST_PER_WEAR_KEY, checked)
    }
}
