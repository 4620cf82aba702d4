/*
 * Saves the chosen auto-backup folder, turns auto-backup on, and zeroes its last count and time in
 * one atomic DataStore edit.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.net.Uri

import androidx.datastore.preferences.core.edit

suspend fun saveAutoBackupSettings(context: Context, uri: Uri) {
    context.dataStore.edit {
        it[AUTO_BACKUP_URI_KEY] = uri.toString()
        it[AUTO_BACKUP_ENABLED_KEY] = true
        it[AUTO_BACKUP_LAST_COUNT_KEY] = 0
        it[AUTO_BACKUP_LAST_TIME_KEY] = 0L
    }
}
