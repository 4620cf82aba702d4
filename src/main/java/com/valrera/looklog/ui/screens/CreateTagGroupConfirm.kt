/*
 * Button click handler: sends the shared name, trimmed, to onConfirm, and does nothing when the
 * name is blank or whitespace-only.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateTagGroupConfirm(
    private val onConfirm: Function1<String, kotlin.Unit>,
    private val groupName: MutableState<String>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        if (groupName.value.isNotBlank()) {
            onConfirm(groupName.value.trim())
        }
    }
}
