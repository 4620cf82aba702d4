/*
 * A callback with no arguments that empties the shared tag-to-delete state by setting it to null.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

import com.valrera.looklog.data.entities.TagEntity

internal class ClearTagToDeleteAction(
    private val tagToDelete: MutableState<TagEntity?>
) : () -> Unit {
    override fun invoke() {
        tagToDelete.value = null
    }
}
