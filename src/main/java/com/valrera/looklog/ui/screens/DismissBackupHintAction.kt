package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.coroutines.Continuation

/**
 * Edit lambda in suspend form that marks the backup hint dismissed and never suspends.
 */
internal class DismissBackupHintAction : Function2<MutablePreferences, Continuation<Unit>, Any?> {
    override fun invoke(
        prefs: MutablePreferences,
        continuation: Continuation<Unit>,
    ): Any? {
        prefs[BACKUP_HINT_DISMISSED_KEY] = true
        return Unit
    }
}
