/*
 * Carries a highlight card's title, preformatted value text and an optional, nullable clothing
 * item.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.ClothingItem

internal data class HighlightCardData(
    val title: String,
    val valueText: String,
    val item: ClothingItem?
)
