/*
 * Closes the clothing picker and switches the screen into outfit-creation mode only when the
 * shared pre-selection list is non-empty. An empty selection just closes the picker.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.ClothingItem

/**
 * 确认衣橱选择的操作。
 * 关闭选择器；如果已预选了至少一件衣物，同时进入“创建穿搭”状态。
 */
internal class ConfirmClothingSelectionAction(
    private val showClothingPicker: MutableState<Boolean>,
    private val preSelectedClothingItems: MutableState<List<ClothingItem>>,
    private val isCreatingOutfit: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClothingPicker.value = false
        // If we have pre-selected items, go to creation mode
        if (preSelectedClothingItems.value.isNotEmpty()) {
            isCreatingOutfit.value = true
        }
    }
}
