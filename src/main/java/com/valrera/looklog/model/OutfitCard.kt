/*
 * Holds one outfit as an immutable value: its bitmap, optional file path, linked clothing items
 * and their transforms, plus name and category.
 */
package com.valrera.looklog.model

import androidx.compose.ui.graphics.ImageBitmap
import java.util.UUID

data class OutfitCard(
    val id: UUID = UUID.randomUUID(),
    val image: ImageBitmap,
    val imagePath: String? = null,
    val name: String = "新搭配",
    val associatedClothingItems: List<ClothingItem> = emptyList(),
    val clothingTransforms: List<ClothingTransform> = emptyList(),
    val category: String = "日常"
)
