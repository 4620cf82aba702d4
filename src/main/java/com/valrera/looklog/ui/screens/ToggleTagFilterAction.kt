/*
 * Toggles the view model's tag filter: clears it when all tags are selected, otherwise sets it to
 * every id in allTagIds.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID

class ToggleTagFilterAction(
    private val isAllSelected: Boolean,
    private val viewModel: ClosetViewModel,
    private val allTagIds: Set<UUID>
) : () -> Unit {
    override fun invoke() {
        if (isAllSelected) {
            viewModel.clearTagFilter()
        } else {
            viewModel.setTagFilter(allTagIds)
        }
    }
}
