/*
 * Builds a DataStore edit block for the remove-background-by-default flag, which
 * saveRemoveBackgroundSetting applies inside a coroutine launched on the caller's scope, so
 * callers need not suspend.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun removeBackgroundSettingEdit(enabled: Boolean): suspend MutablePreferences.() -> Unit = {
    this[REMOVE_BACKGROUND_BY_DEFAULT_KEY] = enabled
}

// Saves the "默认移除图片背景" switch in the background.
fun saveRemoveBackgroundSetting(scope: CoroutineScope, context: Context, enabled: Boolean) {
    scope.launch { context.dataStore.edit(removeBackgroundSettingEdit(enabled)) }
}
