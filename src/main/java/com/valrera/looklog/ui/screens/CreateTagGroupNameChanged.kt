/*
 * Text-change handler that writes each edit straight into the shared name state, with no filtering
 * or trimming.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateTagGroupNameChanged(
    private val groupName: MutableState<String>
) : Function1<String, kotlin.Unit> {
    override fun invoke(newName: String) {
        groupName.value = newName
    }
}
