/*
 * Adds or removes one clothing item in the shared pre-selection list, replacing the whole list
 * each time so Compose observes the change.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.ClothingItem

/**
 * 切换某件衣物在“预选列表”中的选中状态。
 * 选中则加入预选列表末尾，取消则从列表移除。
 */
internal class ClothingSelectionAction(
    private val preSelectedClothingItems: MutableState<List<ClothingItem>>
) : (ClothingItem, Boolean) -> Unit {
    override fun invoke(clothing: ClothingItem, isSelected: Boolean) {
        if (isSelected) {
            // Appending does not check for duplicates, and removing with minus drops only the
            // first equal element.
            preSelectedClothingItems.value = preSelectedClothingItems.value + clothing
        } else {
            preSelectedClothingItems.value = preSelectedClothingItems.value - clothing
        }
    }
}
