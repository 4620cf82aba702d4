/*
 * One clothing item placed on a canvas, with mutable offset, scale and rotation; the random UUID
 * keeps repeated placements of the same item unequal.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.ui.geometry.Offset
import com.valrera.looklog.model.ClothingItem
import java.util.UUID

data class CanvasItem(
    val clothingItem: ClothingItem,
    var offset: Offset,
    var scale: Float = 1f,
    var rotation: Float = 0f,
    val id: UUID = UUID.randomUUID()
)
