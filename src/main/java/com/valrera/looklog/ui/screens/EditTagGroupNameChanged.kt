/*
 * Text-change handler that stores each new value directly in the shared name state, with no
 * trimming or validation.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class EditTagGroupNameChanged(
    private val groupName: MutableState<String>
) : Function1<String, kotlin.Unit> {
    override fun invoke(newName: String) {
        groupName.value = newName
    }
}
