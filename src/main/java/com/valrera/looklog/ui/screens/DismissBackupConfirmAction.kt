/*
 * Builds a callback that closes the import-confirmation dialog and forgets the pending backup URI
 * without importing anything.
 */
package com.valrera.looklog.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

fun dismissBackupConfirmAction(
    showBackupConfirmImportDialog: MutableState<Boolean>,
    backupImportUri: MutableState<Uri?>
): () -> Unit = {
    showBackupConfirmImportDialog.value = false
    backupImportUri.value = null
}
