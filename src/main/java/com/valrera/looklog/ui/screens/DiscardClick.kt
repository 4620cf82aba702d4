/*
 * Click handler for the discard action. An item that is not discarded only raises the confirmation
 * dialog flag. A discarded item is restored at once by saving a copy with isInSeason set to true,
 * or nothing happens if no item is loaded.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ClosetViewModel

internal class DiscardClick(
    private val isDiscarded: Boolean,
    private val showDiscardConfirmDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val clothingItem: androidx.compose.runtime.State<ClothingItem?>,
    private val viewModel: ClosetViewModel,
) : () -> Unit {
    override fun invoke() {
        if (!isDiscarded) {
            showDiscardConfirmDialog.value = true
        } else {
            val item = clothingItem.value ?: return
            val updated = item.copy(isInSeason = true)
            viewModel.updateClothingItem(updated)
        }
    }
}
