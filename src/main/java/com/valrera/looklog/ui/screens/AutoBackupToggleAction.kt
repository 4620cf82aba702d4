/*
 * Handles the auto-backup switch as a Boolean callback. Turning it on with no stored backup
 * location only starts the file launcher. Turning it on with a location, or turning it off,
 * updates the UI flag, saves the flag to the preferences DataStore, schedules or cancels the
 * backup, and shows a toast.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AutoBackupToggleAction(
    private val autoBackupFileLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val hasAutoBackupUri: MutableState<Boolean>,
    private val autoBackupEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            // Without a chosen backup file, ask the user to create one first
            if (!hasAutoBackupUri.value) {
                // The enabled flag is left unchanged on this branch. The launcher's input is a
                // suggested zip file name.
                autoBackupFileLauncher.launch("LookLogAutoBackup.zip")
            } else {
                // The UI state changes at once, while the DataStore write below runs later in the
                // given scope.
                autoBackupEnabled.value = true
                coroutineScope.launch {
                    context.dataStore.edit { preferences -> preferences[AUTO_BACKUP_ENABLED_KEY] = true }
                }
                // Scheduling does not wait for the launched write to finish.
                scheduleAutoBackup(context)
                Toast.makeText(context, "自动备份已开启", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Disabling does not check or clear hasAutoBackupUri, so a later enable skips the
            // launcher.
            autoBackupEnabled.value = false
            coroutineScope.launch {
                context.dataStore.edit { preferences -> preferences[AUTO_BACKUP_ENABLED_KEY] = false }
            }
            cancelAutoBackup(context)
            Toast.makeText(context, "自动备份已关闭", Toast.LENGTH_SHORT).show()
        }
    }
}
