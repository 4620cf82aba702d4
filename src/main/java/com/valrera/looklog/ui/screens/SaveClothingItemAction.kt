/*
 * Save handler for the discard dialog. If an item is loaded, it saves a copy, then pops back; the
 * dialog is hidden either way.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ClosetViewModel

internal class SaveClothingItemAction(
    private val clothingItem: State<ClothingItem?>,
    private val viewModel: ClosetViewModel,
    private val navController: NavController,
    private val showDiscardConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        clothingItem.value?.let { currentItem ->
            val itemToSave = currentItem.copy(isInSeason = false)
            viewModel.updateClothingItem(itemToSave)
            navController.popBackStack()
        }
        showDiscardConfirmDialog.value = false
    }
}
