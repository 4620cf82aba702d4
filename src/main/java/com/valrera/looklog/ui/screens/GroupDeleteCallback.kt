package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagGroupEntity

// Closes the group delete confirmation once the group was removed.
internal class GroupDeleteCallback(
    private val groupToDelete: MutableState<TagGroupEntity?>
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        // On failure groupToDelete is kept, so the confirmation stays open.
        if (result.isSuccess) {
            groupToDelete.value = null
        }
    }
}
