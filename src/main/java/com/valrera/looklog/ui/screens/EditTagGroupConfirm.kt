/*
 * Same logic as CreateTagGroupConfirm: calls onConfirm with the trimmed name and skips the call
 * when the name is blank.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class EditTagGroupConfirm(
    private val onConfirm: Function1<String, kotlin.Unit>,
    private val groupName: MutableState<String>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        if (groupName.value.isNotBlank()) {
            onConfirm(groupName.value.trim())
        }
    }
}
