/*
 * Callable action that only sets the shared note-expanded flag to true and never collapses it.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class ExpandNoteAction(
    private val isNoteExpanded: MutableState<Boolean>
) : () -> Unit {
    internal fun expand() {
        isNoteExpanded.value = true
    }

    override fun invoke(): Unit = expand()
}
