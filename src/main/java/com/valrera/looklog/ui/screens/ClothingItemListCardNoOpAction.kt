/*
 * A singleton item callback whose invoke ignores the item and does nothing.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem

internal object ClothingItemListCardNoOpAction : kotlin.Function1<ClothingItem, kotlin.Unit> {
    override fun invoke(item: ClothingItem) {
    }
}
