/*
 * Binds a clothing item to the selection-toggle handler as a no-argument callback, without the
 * haptic feedback that the image and wear callbacks give.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem

internal class ClothingItemListCardToggleSelect(
    private val onToggleSelected: kotlin.Function1<ClothingItem, kotlin.Unit>,
    private val clothingItem: ClothingItem,
) : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
        onToggleSelected(clothingItem)
    }
}
