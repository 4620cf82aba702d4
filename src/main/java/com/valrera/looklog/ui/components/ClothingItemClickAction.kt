/*
 * Bundles a haptic handle, a click callback and one clothing item into a no-argument function for
 * any () -> Unit handler.
 */
package com.valrera.looklog.ui.components

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.valrera.looklog.model.ClothingItem

/**
 * 点击事件处理
 */
private class ClothingItemClickAction(
    private val haptic: HapticFeedback,
    private val onClick: (ClothingItem) -> Unit,
    private val clothingItem: ClothingItem
) : () -> Unit {
    override fun invoke() {
        // The long-press pulse fires before the callback runs, so feedback precedes whatever
        // onClick does.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onClick(clothingItem)
    }
}
