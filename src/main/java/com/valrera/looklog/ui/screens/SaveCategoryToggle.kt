/*
 * Switch callback for the category flag: it sets the Compose state first, then passes
 * SHOW_CATEGORY_KEY and the checked value to saveDisplaySettings.
 */
package com.valrera.looklog.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class SaveCategoryToggle(
    private val showCategory: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showCategory.value = checked
        saveDisplaySettings(scope, context, SHOW_CATEGORY_KEY, checked)
    }
}
