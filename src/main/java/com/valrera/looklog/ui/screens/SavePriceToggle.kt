/*
 * Switch callback for the price flag: it writes the Compose state first, then passes
 * SHOW_PRICE_KEY and the checked value to saveDisplaySettings.
 */
package com.valrera.looklog.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class SavePriceToggle(
    private val showPrice: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showPrice.value = checked
        saveDisplaySettings(scope, context, SHOW_PRICE_KEY, checked)
    }
}
