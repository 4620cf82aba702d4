/*
 * Handles a toggle from the clothing picker. Selecting a piece adds it to the canvas once, centred
 * and selected, and deselecting it removes it. The start position comes from the save-area bounds
 * if they are known, otherwise from the canvas size, otherwise the origin.
 */
package com.valrera.looklog.ui.screens

import android.graphics.Rect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.valrera.looklog.model.ClothingItem
import java.util.UUID

class ClothingToggleHandler(
    private val canvasItems: SnapshotStateList<CanvasItem>,
    private val saveAreaBounds: State<Rect?>,
    private val density: Density,
    private val canvasSize: MutableState<IntSize?>,
    private val selectedItemId: MutableState<UUID?>
) : (ClothingItem, Boolean) -> Unit {
    override fun invoke(clothing: ClothingItem, isSelected: Boolean) {
        if (isSelected) {
            // Adding only when no canvas item already holds this clothing id keeps a piece from
            // appearing twice if the picker reports it again.
            if (canvasItems.none { it.clothingItem.id == clothing.id }) {
                // Center the new item in the save area, or in the canvas when no save area is known yet
                val bounds = saveAreaBounds.value
                val initialOffset = if (bounds != null) {
                    // Items without image data are sized as 200×200.
                    val imageSize = clothing.imageData?.let {
                        calculateImageDisplaySizeForBitmap(
                            it.width,
                            it.height,
                            density
                        )
                    } ?: IntSize(200, 200)
                    // Rect.centerX and centerY give integer pixel centres; for a centre of (540,
                    // 720) and a 300×400 image the offset is (390, 520), which places the image's
                    // middle on that centre.
                    val saveAreaCenterX = bounds.centerX().toFloat()
                    val saveAreaCenterY = bounds.centerY().toFloat()
                    val displayWidth = imageSize.width.toFloat()
                    val displayHeight = imageSize.height.toFloat()
                    Offset(
                        x = saveAreaCenterX - displayWidth / 2f,
                        y = saveAreaCenterY - displayHeight / 2f
                    )
                } else {
                    val size = canvasSize.value
                    if (size != null) {
                        val imageSize = clothing.imageData?.let {
                            calculateImageDisplaySizeForBitmap(
                                it.width,
                                it.height,
                                density
                            )
                        } ?: IntSize(200, 200)
                        // Despite their names, these hold the full canvas size, which is halved
                        // below; a 1080×1920 canvas with a 200×200 image gives (440, 860).
                        val canvasCenterX = size.width.toFloat()
                        val canvasCenterY = size.height.toFloat()
                        val displayWidth = imageSize.width.toFloat()
                        val displayHeight = imageSize.height.toFloat()
                        Offset(
                            x = canvasCenterX / 2f - displayWidth / 2f,
                            y = canvasCenterY / 2f - displayHeight / 2f
                        )
                    } else {
                        // When neither the bounds nor the canvas size is known yet, the item
                        // starts at the top-left corner.
                        Offset.Zero
                    }
                }
                val initialScale = 1.4f
                val newItem = CanvasItem(
                    clothingItem = clothing,
                    offset = initialOffset,
                    scale = initialScale
                )
                canvasItems.add(newItem)
                // The newly added item becomes the selected one, so it is drawn as selected.
                selectedItemId.value = newItem.id
            }
        } else {
            // Removes every canvas entry that has this clothing id.
            canvasItems.removeAll { it.clothingItem.id == clothing.id }
        }
    }
}
