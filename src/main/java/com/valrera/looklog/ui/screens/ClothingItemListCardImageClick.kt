/*
 * Wraps an image tap as a no-argument callback: haptic feedback comes first, then the bound item
 * goes to the optional handler.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem

internal class ClothingItemListCardImageClick(
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val onImageClick: kotlin.Function1<ClothingItem, kotlin.Unit>?,
    private val clothingItem: ClothingItem,
) : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
        haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
        // With a null handler, the tap only gives feedback.
        onImageClick?.invoke(clothingItem)
    }
}
