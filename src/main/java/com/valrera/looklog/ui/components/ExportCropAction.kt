/*
 * Renders the source bitmap into a square exportSize ARGB bitmap with the stage's current zoom,
 * pan and rotation, then passes it to onConfirm. All state is read when invoked.
 */
package com.valrera.looklog.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

import androidx.compose.runtime.MutableFloatState

internal class ExportCropAction(
    private val exportSize: Int,
    private val sourceBitmap: Bitmap,
    private val onConfirm: (Bitmap) -> Unit,
    private val stageDrawnPx: MutableFloatState,
    private val stageSizePx: MutableFloatState,
    private val baseFitScalePx: MutableFloatState,
    private val scaleNorm: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val rotationDeg: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        val out = Bitmap.createBitmap(exportSize, exportSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }

        // Scale factor from on-screen stage pixels to export pixels
        val k = exportSize / (if (stageDrawnPx.floatValue > 0f) stageDrawnPx.floatValue else stageSizePx.floatValue)
        // The fit scale times the user's normalized zoom, so a scaleNorm of 1 shows the fitted
        // size.
        val renderScale = baseFitScalePx.floatValue * scaleNorm.floatValue
        // Offsets are stage pixels from the center. For example, exportSize 1080 and stage 360
        // give k = 3, so offsetX 10 lands at 540 + 30 = 570.
        val cx = exportSize / 2f + offsetX.floatValue * k
        val cy = exportSize / 2f + offsetY.floatValue * k

        val m = Matrix()
        // Centering on the origin first makes the scale and rotation pivot on the bitmap's middle,
        // not its top-left corner.
        m.postTranslate(-sourceBitmap.width / 2f, -sourceBitmap.height / 2f)
        m.postScale(renderScale * k, renderScale * k)
        m.postRotate(rotationDeg.floatValue)
        m.postTranslate(cx, cy)

        canvas.drawBitmap(sourceBitmap, m, paint)
        onConfirm(out)
    }
}
