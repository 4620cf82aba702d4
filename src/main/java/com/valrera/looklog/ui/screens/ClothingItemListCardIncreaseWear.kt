/*
 * Binds one clothing item to the wear-count handler as a no-argument callback that gives haptic
 * feedback before calling it.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem

internal class ClothingItemListCardIncreaseWear(
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val onIncreaseWearCount: kotlin.Function1<ClothingItem, kotlin.Unit>,
    private val clothingItem: ClothingItem,
) : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
        haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
        // Unlike the image-tap handler, this one is non-null, so it is always called.
        onIncreaseWearCount(clothingItem)
    }
}
