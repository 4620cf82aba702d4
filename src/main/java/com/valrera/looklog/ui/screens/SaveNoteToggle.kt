/*
 * Switch callback for the note flag: it sets the Compose state at once, then passes SHOW_NOTE_KEY
 * and the checked value to saveDisplaySettings.
 */
package com.valrera.looklog.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class SaveNoteToggle(
    private val showNote: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showNote.value = checked
        saveDisplaySettings(scope, context, SHOW_NOTE_KEY, checked)
    }
}
