/*
 * Sets a Compose loading flag around a database export to the given URI and clears it once
 * exportDatabase returns.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

suspend fun exportBackupWithLoading(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    isBackupLoading: MutableState<Boolean>
) {
    isBackupLoading.value = true
    exportDatabase(context, uri, scope)
    isBackupLoading.value = false
}
