package com.valrera.looklog.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Density
import com.valrera.looklog.utils.ImageFileManager
import java.io.File
import java.util.UUID

/**
 * Save click of the outfit canvas: clears the selection, draws the items inside the 3:4 save area
 * into a bitmap of that area's size, then opens the naming dialog.
 */
internal class OutfitSaveClick(
    private val selectedItemId: MutableState<UUID?>,
    private val saveAreaBounds: State<Rect?>,
    private val canvasItems: SnapshotStateList<CanvasItem>,
    private val context: Context,
    private val density: Density,
    private val capturedOutfitBitmap: MutableState<ImageBitmap?>,
    private val showNamingDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedItemId.value = null
        // Nothing can be captured before the canvas has been measured.
        val bounds = saveAreaBounds.value ?: return
        val bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.translate(-bounds.left.toFloat(), -bounds.top.toFloat())
        val imageFileManager = ImageFileManager(context)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        // Same source order as TransformableClothingItem; later items are drawn on top.
        canvasItems.forEach { item ->
            val clothing = item.clothingItem
            val source = clothing.imagePath?.let { path ->
                BitmapFactory.decodeFile(path) ?: imageFileManager.loadThumbnail(File(path).nameWithoutExtension)
            } ?: clothing.imageData ?: return@forEach
            val size = calculateImageDisplaySizeForBitmap(source.width, source.height, density)
            val halfWidth = size.width / 2f
            val halfHeight = size.height / 2f
            canvas.save()
            // Scale and rotation pivot on the item's centre, as its graphicsLayer does on screen.
            canvas.translate(item.offset.x + halfWidth, item.offset.y + halfHeight)
            canvas.rotate(item.rotation)
            canvas.scale(item.scale, item.scale)
            canvas.drawBitmap(source, null, RectF(-halfWidth, -halfHeight, halfWidth, halfHeight), paint)
            canvas.restore()
        }
        capturedOutfitBitmap.value = bitmap.asImageBitmap()
        showNamingDialog.value = true
    }
}
