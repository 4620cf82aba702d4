/*
 * Switch callback for the wear-count flag: it sets the Compose state first, then passes
 * SHOW_WEAR_COUNT_KEY and the checked value to saveDisplaySettings.
 */
package com.valrera.looklog.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class SaveWearCountToggle(
    private val showWearCount: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showWearCount.value = checked
        saveDisplaySettings(scope, context, SHOW_WEAR_COUNT_KEY, checked)
    }
}
