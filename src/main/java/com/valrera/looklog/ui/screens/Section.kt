/*
 * Groups a list of clothing items under a display title and a separate groupKey string.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem

internal data class Section(
    val title: String,
    val groupKey: String,
    val items: List<ClothingItem>
)
