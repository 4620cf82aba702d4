package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

import com.valrera.looklog.data.entities.TagEntity

import kotlin.Result

// Closes the delete confirmation once the tag was removed.
internal class TagDeleteResultHandler(
    private val tagToDelete: MutableState<TagEntity?>
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        // On failure tagToDelete is kept, so the confirmation stays open.
        if (result.isSuccess) {
            tagToDelete.value = null
        }
    }
}
