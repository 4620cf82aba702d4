/*
 * Confirm callback for batch tagging: passes the selected clothing ids and the dialog's chosen
 * tags to the view model, then closes the dialog and leaves selection mode.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID

internal class BatchTagConfirmAction(
    private val viewModel: ClosetViewModel,
    private val selectedIds: SnapshotStateList<UUID>,
    private val tempSelectedTagsState: MutableState<Set<UUID>>,
    private val showBatchTagDialogState: MutableState<Boolean>,
    private val isSelectionModeState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addTagsToClothings(
            selectedIds.toList(),
            readTempSelectedTags(tempSelectedTagsState).toList()
        )
        writeShowBatchTagDialog(showBatchTagDialogState, false)
        writeIsSelectionMode(isSelectionModeState, false)
        // Cleared only after toList() above has copied the ids that were passed on.
        selectedIds.clear()
    }
}
