/*
 * ClothingItem callback that ignores its argument and returns with no effect.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem

internal object ClothingItemIgnore : Function1<ClothingItem, Unit> {
    override fun invoke(ignoredClothingItem: ClothingItem) {
        // Does nothing
    }
}
