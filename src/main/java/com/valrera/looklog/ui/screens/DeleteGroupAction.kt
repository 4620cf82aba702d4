/*
 * Function object that deletes one fixed tag group through the view model by its id, and gives the
 * shared pending-deletion state to a GroupDeleteCallback.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagGroupEntity
import com.valrera.looklog.viewmodels.ClosetViewModel

internal class DeleteGroupAction(
    private val closetViewModel: ClosetViewModel,
    private val group: TagGroupEntity,
    private val groupToDelete: MutableState<TagGroupEntity?>
) : () -> Unit {
    override fun invoke() {
        // The callback receives the MutableState holder rather than its current value.
        closetViewModel.deleteTagGroup(group.id, GroupDeleteCallback(groupToDelete))
    }
}
