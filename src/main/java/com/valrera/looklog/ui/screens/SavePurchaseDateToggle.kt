/*
 * Switch callback for the purchase-date flag: it updates the Compose state immediately, then hands
 * SHOW_PURCHASE_DATE_KEY and the checked value to saveDisplaySettings.
 */
package com.valrera.looklog.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class SavePurchaseDateToggle(
    private val showPurchaseDate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showPurchaseDate.value = checked
        saveDisplaySettings(scope, context, SHOW_PURCHASE_DATE_KEY, checked)
    }
}
