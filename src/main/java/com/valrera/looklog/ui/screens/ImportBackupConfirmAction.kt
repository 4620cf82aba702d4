/*
 * Builds the import-confirm callback: with a pending URI it launches the import under a loading
 * flag, and either way it closes the dialog without waiting.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun importBackupConfirmAction(
    scope: CoroutineScope,
    backupImportUri: MutableState<Uri?>,
    context: Context,
    isBackupLoading: MutableState<Boolean>,
    showBackupConfirmImportDialog: MutableState<Boolean>
): () -> Unit = {
    backupImportUri.value?.let { uri ->
        scope.launch {
            // The job uses the uri captured by let, so clearing backupImportUri afterwards does
            // not reach it.
            isBackupLoading.value = true
            importDatabase(context, uri, scope)
            isBackupLoading.value = false
        }
    }
    showBackupConfirmImportDialog.value = false
    backupImportUri.value = null
}
