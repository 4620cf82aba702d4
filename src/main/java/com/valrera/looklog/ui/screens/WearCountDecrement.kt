/*
 * Lowers the shared wear count by one, floored at zero, and keeps its text copy in sync. Outside
 * editing mode, it also passes the current item's id to the view model straight away.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * 穿着次数减操作
 */
internal class WearCountDecrement(
    private val wearCount: MutableState<Int>,
    private val wearCountText: MutableState<String>,
    private val isEditing: MutableState<Boolean>,
    private val clothingItem: State<ClothingItem?>,
    private val viewModel: ClosetViewModel,
) : () -> Unit {
    override fun invoke() {
        // At zero a tap does nothing, and the view model is not called either.
        if (wearCount.value > 0) {
            wearCount.value--
            wearCountText.value = wearCount.value.toString()
            // In editing mode only local state changes. A null item also skips the view-model
            // call.
            if (!isEditing.value) {
                clothingItem.value?.let { viewModel.decrementWearCount(it.id) }
            }
        }
    }
}
