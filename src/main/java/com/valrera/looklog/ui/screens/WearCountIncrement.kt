/*
 * Raises the shared wear count by one and updates its text copy to match. Outside editing mode, it
 * also forwards the current item's id to the view model.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * 穿着次数加操作
 */
internal class WearCountIncrement(
    private val wearCount: MutableState<Int>,
    private val wearCountText: MutableState<String>,
    private val isEditing: MutableState<Boolean>,
    private val clothingItem: State<ClothingItem?>,
    private val viewModel: ClosetViewModel,
) : () -> Unit {
    override fun invoke() {
        wearCount.value++
        wearCountText.value = wearCount.value.toString()
        // Editing mode changes only local state, and a null item skips the view-model call.
        if (!isEditing.value) {
            clothingItem.value?.let { viewModel.incrementWearCount(it.id) }
        }
    }
}
