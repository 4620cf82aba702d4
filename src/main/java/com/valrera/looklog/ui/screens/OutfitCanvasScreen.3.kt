package com.valrera.looklog.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.valrera.looklog.utils.ImageFileManager
import java.io.File
import kotlin.math.roundToInt

// Draws one draggable clothing item on the outfit canvas, choosing between the
// original image file, its thumbnail, in-memory bitmap data or a placeholder box.
@Composable
fun TransformableClothingItem(
    item: CanvasItem,
    isSelected: Boolean,
    onUpdate: (Offset, Float, Float) -> Unit,
    onInteractionStarted: () -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    rememberUpdatedState(item)
    val primaryColor = MaterialTheme.colorScheme.primary

    val imageFileManager = remember { ImageFileManager(context) }
    // Derives the thumbnail location from the original file's name without its extension, so
    // "/photos/abc.jpg" gives the thumbnail for "abc". It is null when there is no image path, and
    // it is recomputed only when that path changes.
    val thumbnailPath = remember(item.clothingItem.imagePath) {
        item.clothingItem.imagePath?.let { path ->
            val file = File(path)
            val itemId = file.nameWithoutExtension
            imageFileManager.getThumbnailPath(itemId)
        }
    }

    // The offset comes before graphicsLayer, so translation is not scaled or rotated, and scale
    // and rotation pivot on the item's own centre.
    Box(
        modifier = Modifier
            .offset {
                IntOffset(
                    item.offset.x.roundToInt(),
                    item.offset.y.roundToInt()
                )
            }
            .graphicsLayer(
                scaleX = item.scale,
                scaleY = item.scale,
                rotationZ = item.rotation,
                transformOrigin = TransformOrigin(0.5f, 0.5f)
            )
            .pointerInput(item.id, remember<suspend PointerInputScope.() -> Unit>(onInteractionStarted, onUpdate) {
                {
                    // Dragging only moves the item: onUpdate always gets the drag delta with scale
                    // 1 and rotation 0. Consuming the change keeps parent gesture handlers from
                    // also acting on the same drag.
                    detectDragGestures(
                        onDragStart = { onInteractionStarted() },
                        onDrag = { change: androidx.compose.ui.input.pointer.PointerInputChange, dragAmount: Offset ->
                            change.consume()
                            onUpdate(dragAmount, 1f, 0f)
                        }
                    )
                }
            })
    ) {
        // Dashed outline drawn around the selected item
        val selectionModifier = if (isSelected) {
            // Remembered per colour so the same draw lambda is reused across recompositions while
            // the theme colour is unchanged.
            Modifier.drawBehind(
                remember<DrawScope.() -> Unit>(primaryColor) {
                    {
                        // The stroke width scales with screen density, but the 12 and 8 pixel dash
                        // and gap do not, so dashes look shorter on denser screens.
                        val strokeWidth = 2.dp.toPx()
                        val dashLength = 12f
                        val gapLength = 8f
                        drawRect(
                            color = primaryColor,
                            style = Stroke(
                                width = strokeWidth,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength, gapLength), 0f)
                            )
                        )
                    }
                }
            )
        } else {
            Modifier
        }

        val category = item.clothingItem.category
        val imageData = item.clothingItem.imageData
        val imagePath = item.clothingItem.imagePath

        // Source priority is the original file, then its thumbnail, then in-memory bitmap data,
        // then a placeholder. A path whose file no longer exists on disk falls through to the next
        // source.
        when {
            imagePath != null && File(imagePath).exists() -> {
                // The 200dp caps with ContentScale.Fit keep the image's aspect ratio inside at
                // most a 200 by 200 box.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(File(imagePath))
                        .crossfade(true)
                        .build(),
                    contentDescription = category,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .heightIn(max = 200.dp)
                        .then(selectionModifier)
                        .canvasSizeLogger("AsyncImage实际显示尺寸"),
                    contentScale = ContentScale.Fit
                )
            }
            thumbnailPath != null && File(thumbnailPath).exists() -> {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(File(thumbnailPath))
                        .crossfade(true)
                        .build(),
                    contentDescription = category,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .heightIn(max = 200.dp)
                        .then(selectionModifier)
                        .canvasSizeLogger("AsyncImage缩略图实际显示尺寸"),
                    contentScale = ContentScale.Fit
                )
            }
            imageData != null -> {
                Image(
                    bitmap = imageData.asImageBitmap(),
                    contentDescription = category,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .heightIn(max = 200.dp)
                        .then(selectionModifier)
                        .canvasSizeLogger("Image imageData实际显示尺寸"),
                    contentScale = ContentScale.Fit
                )
            }
            else -> {
                Box(
                    modifier = Modifier
                        .size(100.dp)
                        .background(Color.DarkGray, MaterialTheme.shapes.medium)
                        .then(selectionModifier),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the category's first character, or a space when the category is empty.
                    Text(category.firstOrNull()?.toString() ?: " ", color = Color.White)
                }
            }
        }
    }
}
