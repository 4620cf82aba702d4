/*
 * Suspending preferences edit block that marks the backup hint as dismissed by setting its flag to
 * true.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.MutablePreferences

internal class DismissBackupHintAction : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(
        prefs: MutablePreferences,
    ) {
        prefs[BACKUP_HINT_DISMISSED_KEY] = true
    }
}
