/*
 * Lays out a square cropping stage whose side is the available width minus padding on both sides,
 * and draws the source bitmap into it through CropperDraw under a clipped layer with an outline on
 * top. During composition it writes the stage size, its laid-out pixel size and the fit scale into
 * shared float states, so other holders of those states can read them. Pinch, pan, rotate and
 * double-tap gestures update the shared scale, offset and rotation states, and recomposition
 * rebuilds the drawing from them.
 */
package com.valrera.looklog.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class TransparentCropperContent(
    private val density: Density,
    private val stagePadding: Dp,
    private val sourceBitmap: Bitmap,
    private val scaleNorm: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val rotationDeg: MutableFloatState,
    private val minScale: Float,
    private val maxScale: Float,
    private val stageSizePx: MutableFloatState,
    private val stageDrawnPx: MutableFloatState,
    private val baseFitScalePx: MutableFloatState
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) = with(scope) {
        val availableWidthPx = with(density) { maxWidth.toPx() }
        val paddingPx = with(density) { stagePadding.toPx() }
        // For example, a width of 400 px with 16 px padding gives a 368 px square stage.
        stageSizePx.value = (availableWidthPx - paddingPx * 2f)

        val stageSizeDp = with(density) { stageSizePx.value.toDp() }
        // Converting to Dp and back yields the pixel size that size(stageSizeDp) lays out, which
        // may differ slightly from stageSizePx through float rounding.
        stageDrawnPx.value = with(density) { stageSizeDp.toPx() }
        // The stage plus padding above and below makes the outer box as tall as it is wide.
        val totalHeight = stageSizeDp + stagePadding * 2

        val sourceWidthPx = sourceBitmap.width.toFloat()
        val sourceHeightPx = sourceBitmap.height.toFloat()
        // The smaller ratio lets the whole bitmap fit the square; a 736x1104 bitmap on a 368 px
        // stage gives min(0.5, 0.333) = 0.333.
        baseFitScalePx.value = minOf(
            stageSizePx.value / sourceWidthPx,
            stageSizePx.value / sourceHeightPx
        )

        // Both pointerInput blocks are keyed on Unit, so their detectors survive recomposition and
        // read the current state values when each gesture arrives.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(totalHeight)
                .background(Color.Transparent)
                .padding(stagePadding)
                .pointerInput(Unit) {
                    // Double tap resets the transform
                    detectTapGestures(
                        onDoubleTap = {
                            scaleNorm.value = 1f
                            offsetX.value = 0f
                            offsetY.value = 0f
                            rotationDeg.value = 0f
                        }
                    )
                }
                .pointerInput(Unit) {
                    // Zoom multiplies the current scale and is then clamped, while pan and
                    // rotation accumulate without limits; with panZoomLock false, rotation is
                    // applied together with pan and zoom.
                    detectTransformGestures(
                        panZoomLock = false
                    ) { _, pan, zoom, rotationDelta ->
                        scaleNorm.value = (scaleNorm.value * zoom).coerceIn(minScale, maxScale)
                        offsetX.value += pan.x
                        offsetY.value += pan.y
                        rotationDeg.value += rotationDelta
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Reading scaleNorm here means a scale change recomposes this content; for example, a
            // fit of 0.333 times a user scale of 2 draws the bitmap at 0.667 of its pixel size.
            val combinedScale = baseFitScalePx.value * scaleNorm.value
            Box(
                modifier = Modifier
                    .size(stageSizeDp)
                    .background(Color.Transparent)
                    .graphicsLayer {
                        // Clipping stops the panned, zoomed or rotated bitmap from drawing outside
                        // the stage square.
                        clip = true
                    },
                contentAlignment = Alignment.Center
            ) {
                Canvas(
                    modifier = Modifier.fillMaxSize(),
                    onDraw = CropperDraw(offsetX, offsetY, sourceBitmap, combinedScale, rotationDeg)
                )
                // Declaring this box after the Canvas makes the outline draw over the bitmap.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.9f))
                )
            }
        }
    }
}
