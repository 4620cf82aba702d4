/*
 * Holds the offset, scale and rotation applied to one clothing item's image.
 */
package com.valrera.looklog.model

import java.util.UUID

data class ClothingTransform(
    val clothingItemId: UUID,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val scale: Float = 1f,
    val rotation: Float = 0f
)
