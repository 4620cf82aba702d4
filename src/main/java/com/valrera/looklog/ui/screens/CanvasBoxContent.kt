/*
 * Draws the outfit canvas inside a BoxWithConstraints. It reports the available size so the canvas
 * size state gets filled in, and outlines the save area once its bounds are known. It renders one
 * transformable view per canvas item and shows the clothing picker while its flag is set. All
 * state comes from the caller and is shared with the handlers built here, so edits made through
 * those handlers change the same list and holders this composable reads, which drives
 * recomposition.
 */
package com.valrera.looklog.ui.screens

import android.graphics.Rect
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.isInSeason
import com.valrera.looklog.ui.components.ClothingPickerDialog
import java.util.UUID

/**
 * Holds only shared state; invoke must be called from a BoxWithConstraints content lambda, because
 * it reads that scope's maximum width and height.
 */
class CanvasBoxContent(
    private val canvasSize: MutableState<IntSize?>,
    private val density: Density,
    private val canvasItems: SnapshotStateList<CanvasItem>,
    private val allClothingItems: List<ClothingItem>,
    private val showClothingPicker: MutableState<Boolean>,
    private val saveAreaBounds: State<Rect?>,
    private val selectedItemId: MutableState<UUID?>
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val saveAreaWidthDp = scope.maxWidth
        val saveAreaHeightDp = scope.maxHeight

        // The setter is rebuilt when any of its inputs change, but the effect below reruns it only
        // when the width or height changes.
        val canvasSizeSetter = remember(canvasSize, density, saveAreaWidthDp, saveAreaHeightDp) {
            CanvasSizeEffect(
                density,
                saveAreaWidthDp,
                saveAreaHeightDp,
                canvasSize
            )
        }
        LaunchedEffect(saveAreaWidthDp, saveAreaHeightDp) {
            canvasSizeSetter()
        }

        // Reading the state here makes the outline recompose whenever the save-area bounds change;
        // nothing is drawn while they are null.
        val bounds = saveAreaBounds.value
        if (bounds != null) {
            val primaryColor = MaterialTheme.colorScheme.primary

            // The bounds are in pixels: offset uses them directly, while size converts width and
            // height to dp through density, so a 600×800 px area at density 2 becomes 300×400 dp.
            Box(
                modifier = Modifier
                    .offset { IntOffset(bounds.left, bounds.top) }
                    .size(
                        width = with(density) { bounds.width().toDp() },
                        height = with(density) { bounds.height().toDp() }
                    )
                    .border(
                        width = 2.dp,
                        color = primaryColor.copy(alpha = 0.6f),
                        shape = RectangleShape
                    )
                    .drawBehind {
                        drawRect(primaryColor.copy(alpha = 0.1f))
                    }
            )

            val aspectRatio = bounds.width().toFloat() / bounds.height()

            // The label sits at the same top-left corner as the outline and shows the bounds'
            // pixel width and height.
            Text(
                text = "保存区域 3:4 (${bounds.width()}×${bounds.height()})",
                style = MaterialTheme.typography.labelSmall,
                color = primaryColor,
                modifier = Modifier
                    .offset { IntOffset(bounds.left, bounds.top) }
                    .background(
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }

        // The key joins the item id with its list position, so an item whose position shifts, for
        // example after an earlier item is removed, gets a new composition.
        canvasItems.forEachIndexed { index, item ->
            key("${item.id}_$index") {
                // New handler objects are built for each item on every recomposition, each given
                // the shared list and this item.
                val onTransform = ItemTransformHandler(canvasItems, item)
                val onSelect = ItemSelectHandler(item, selectedItemId)

                TransformableClothingItem(
                    item = item,
                    isSelected = item.id == selectedItemId.value,
                    onUpdate = onTransform,
                    onInteractionStarted = onSelect
                )
            }
        }

        if (showClothingPicker.value) {
            // The picker is offered only in-season items, while addedIds carries the clothing id
            // of every item already on the canvas.
            val seasonalItems = allClothingItems.filter { it.isInSeason() }
            val addedIds = canvasItems.map { it.clothingItem.id }
            val onDismiss = { showClothingPicker.value = false }
            // Remembered against the shared holders, so the same toggle handler is reused across
            // recompositions while those holders stay the same.
            val onToggle = remember(canvasItems, saveAreaBounds, density, canvasSize, selectedItemId) {
                ClothingToggleHandler(
                    canvasItems,
                    saveAreaBounds,
                    density,
                    canvasSize,
                    selectedItemId
                )
            }

            ClothingPickerDialog(
                clothingItems = seasonalItems,
                associatedItemIds = addedIds,
                onDismiss = onDismiss,
                onClothingSelected = onToggle
            )
        }
    }
}
