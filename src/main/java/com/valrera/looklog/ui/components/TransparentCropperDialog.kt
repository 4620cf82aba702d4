package com.valrera.looklog.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 透明裁剪对话框：方形舞台上拖动、缩放、旋转图片，导出 exportMaxSize 见方、舞台外透明的位图。
 */
@Composable
fun TransparentCropperDialog(
    sourceBitmap: Bitmap,
    exportMaxSize: Int,
    onConfirm: (Bitmap) -> Unit,
    onDismiss: () -> Unit
) {
    val minScale = 0.2f
    val maxScale = 5f
    val scaleNorm = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val rotationDeg = remember { mutableFloatStateOf(0f) }
    val stageSizePx = remember { mutableFloatStateOf(0f) }
    val stageDrawnPx = remember { mutableFloatStateOf(0f) }
    val baseFitScalePx = remember { mutableFloatStateOf(1f) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("裁剪图片", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
            val density = LocalDensity.current
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                TransparentCropperContent(
                    density, 16.dp, sourceBitmap, scaleNorm, offsetX, offsetY, rotationDeg,
                    minScale, maxScale, stageSizePx, stageDrawnPx, baseFitScalePx
                ).invoke(this)
            }
            TransparentCropperColumnContent(scaleNorm, minScale, maxScale, rotationDeg, offsetX, offsetY)
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = RotateLeftAction(rotationDeg)) { Icon(Icons.AutoMirrored.Filled.RotateLeft, contentDescription = "向左旋转") }
                IconButton(onClick = RotateRightAction(rotationDeg)) { Icon(Icons.AutoMirrored.Filled.RotateRight, contentDescription = "向右旋转") }
                TextButton(onClick = ResetCropAction(scaleNorm, offsetX, offsetY, rotationDeg)) { Text("重置") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("取消") }
                TextButton(
                    onClick = ExportCropAction(
                        exportMaxSize, sourceBitmap, onConfirm, stageDrawnPx, stageSizePx, baseFitScalePx,
                        scaleNorm, offsetX, offsetY, rotationDeg
                    )
                ) { Text("完成") }
            }
        }
    }
}

/**
 * Draws the bitmap as ExportCropAction renders it: centred on the stage plus the pan offset, rotated
 * and scaled about its own centre.
 */
internal class CropperDraw(
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val sourceBitmap: Bitmap,
    private val combinedScale: Float,
    private val rotationDeg: MutableFloatState
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) = with(drawScope) {
        translate(size.width / 2f + offsetX.floatValue, size.height / 2f + offsetY.floatValue) {
            rotate(rotationDeg.floatValue, pivot = Offset.Zero) {
                scale(combinedScale, combinedScale, pivot = Offset.Zero) {
                    drawImage(sourceBitmap.asImageBitmap(), topLeft = Offset(-sourceBitmap.width / 2f, -sourceBitmap.height / 2f))
                }
            }
        }
    }
}
