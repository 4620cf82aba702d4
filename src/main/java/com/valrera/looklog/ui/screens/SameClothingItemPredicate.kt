/*
 * Predicate that is true for a canvas item whose clothing item id equals the given clothing's id.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem

private class SameClothingItemPredicate(
    private val clothing: ClothingItem
) : Function1<CanvasItem, Boolean> {

    override operator fun invoke(it: CanvasItem): Boolean {
        return it.clothingItem.id == clothing.id
    }
}
