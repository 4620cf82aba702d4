/*
 * Callable action that flips the shared note-expanded flag, so each call switches between expanded
 * and collapsed.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleNoteExpandedAction(
    private val isNoteExpanded: MutableState<Boolean>
) : () -> Unit {
    internal fun toggle() {
        isNoteExpanded.value = !isNoteExpanded.value
    }

    override fun invoke(): Unit = toggle()
}
