/*
 * A function object that returns the id of each clothing item.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem

object ClothingIdSelector : (ClothingItem) -> Any? {
    override fun invoke(item: ClothingItem): Any? = item.id
}
