/*
 * Resets the add-outfit flow by hiding the save dialog, dropping the pending outfit card and
 * emptying the item selection. It calls onDismiss only after that, so the caller closes once the
 * shared state is already cleared.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.OutfitCard

internal class ClearAddOutfitState(
    private val onDismiss: () -> Unit,
    private val showSaveDialog: MutableState<Boolean>,
    private val pendingOutfitCard: MutableState<OutfitCard?>,
    private val selectedClothingItems: MutableState<List<ClothingItem>>,
) : () -> Unit {
    override fun invoke() {
        showSaveDialog.value = false
        pendingOutfitCard.value = null
        selectedClothingItems.value = emptyList()
        onDismiss()
    }
}
