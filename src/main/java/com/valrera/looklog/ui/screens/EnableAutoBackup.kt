/*
 * Suspends while it stores the auto-backup flag as true in the app's preferences DataStore.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.datastore.preferences.core.edit

suspend fun enableAutoBackup(
    context: Context
) {
    context.dataStore.edit { prefs ->
        prefs[AUTO_BACKUP_ENABLED_KEY] = true
    }
}
