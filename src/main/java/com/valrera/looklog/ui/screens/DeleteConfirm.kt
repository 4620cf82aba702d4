/*
 * Confirm action for the delete dialog: it deletes the loaded item by id and pops the back stack
 * to leave the screen, and it always clears the dialog flag.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ClosetViewModel

internal class DeleteConfirm(
    private val clothingItem: State<ClothingItem?>,
    private val viewModel: ClosetViewModel,
    private val navController: NavController,
    private val showDeleteConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                    // With no item loaded, nothing is deleted and navigation stays where it is.
                    clothingItem.value?.let {
                        viewModel.deleteClothingItem(it.id)
                        navController.popBackStack()
                    }
                    showDeleteConfirmDialog.value = false
    }
}
