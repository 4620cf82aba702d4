package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

import com.valrera.looklog.data.entities.TagEntity

import kotlin.Result

// Closes the edit dialog once the tag update succeeded.
internal class EditingTagResultHandler(
    private val editingTag: MutableState<TagEntity?>
) : (Result<TagEntity>) -> Unit {
    override fun invoke(result: Result<TagEntity>) {
        // On failure editingTag is kept, so the edit dialog stays open for a retry.
        if (result.isSuccess) {
            editingTag.value = null
        }
    }
}
