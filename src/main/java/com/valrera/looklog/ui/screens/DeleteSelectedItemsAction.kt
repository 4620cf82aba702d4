/*
 * Deletes every clothing item whose id is in the selection, then closes the batch-delete
 * confirmation, leaves selection mode and empties the selection.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID

internal class DeleteSelectedItemsAction(
    private val viewModel: ClosetViewModel,
    private val selectedIds: SnapshotStateList<UUID>,
    private val showConfirmBatchDelete: MutableState<Boolean>,
    private val isSelectionMode: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // toList hands over a separate list, so clearing selectedIds afterwards does not empty
        // what was passed in.
        viewModel.deleteClothingItems(selectedIds.toList())
        showConfirmBatchDelete.value = false
        isSelectionMode.value = false
        selectedIds.clear()
    }
}
