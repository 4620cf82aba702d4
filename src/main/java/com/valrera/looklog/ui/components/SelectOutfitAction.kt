package com.valrera.looklog.ui.components

import com.valrera.looklog.model.OutfitCard

/**
 * Binds one outfit to onOutfitSelected so it can serve as a no-argument click handler.
 */
internal class SelectOutfitAction(
    private val onOutfitSelected: (OutfitCard) -> Unit,
    private val outfit: OutfitCard,
) : () -> Unit {
    override fun invoke() {
        onOutfitSelected(outfit)
    }
}
