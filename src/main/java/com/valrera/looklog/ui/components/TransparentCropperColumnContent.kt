/*
 * Renders the zoom and rotation controls of the transparent cropper card, keeping no state of its
 * own. Every button and the slider write straight into the caller's MutableFloatState values, so
 * the labels here and any other reader of those states recompose from the same numbers.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Rotate90DegreesCcw
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 透明裁剪对话框中卡片内的控制区域：缩放滑块、旋转与复位按钮。
 */
@Composable
internal fun ColumnScope.TransparentCropperColumnContent(
    scaleNorm: MutableFloatState,
    minScale: Float,
    maxScale: Float,
    rotationDeg: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    // 缩放与旋转控制分两行展示
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Steps down by 0.1 and clamps, so with minScale 0.4 a scale of 0.45 becomes 0.4, not
            // 0.35.
            IconButton(onClick = { scaleNorm.floatValue = (scaleNorm.floatValue - 0.1f).coerceIn(minScale, maxScale) }) { Icon(Icons.Default.ZoomOut, contentDescription = null) }
            // coerceIn and the slider range both need minScale not above maxScale. Clamping again
            // here keeps the stored value inside the range.
            Slider(value = scaleNorm.floatValue, onValueChange = { v -> scaleNorm.floatValue = v.coerceIn(minScale, maxScale) }, modifier = Modifier.weight(1f), valueRange = minScale..maxScale)
            IconButton(onClick = { scaleNorm.floatValue = (scaleNorm.floatValue + 0.1f).coerceIn(minScale, maxScale) }) { Icon(Icons.Default.ZoomIn, contentDescription = null) }
            // Shows the scale as a whole percent, truncated: 0.4 reads 40%.
            Text(text = "${(scaleNorm.floatValue * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Adding 360 before the modulo keeps the result non-negative, so 0 steps to 359 rather
            // than -1.
            IconButton(onClick = { rotationDeg.floatValue = ((rotationDeg.floatValue - 1f + 360f) % 360f) }) { Icon(Icons.Default.Tune, contentDescription = null) }
            // Wraps at a full turn: 359 plus 1 gives 360, which becomes 0.
            IconButton(onClick = { rotationDeg.floatValue = ((rotationDeg.floatValue + 1f) % 360f) }) { Icon(Icons.Default.Rotate90DegreesCcw, contentDescription = null) }
            // Resets all four shared states in one click: scale to 0.4, both offsets and rotation
            // to zero.
            IconButton(onClick = { scaleNorm.floatValue = 0.4f; offsetX.floatValue = 0f; offsetY.floatValue = 0f; rotationDeg.floatValue = 0f }) { Icon(Icons.Default.MyLocation, contentDescription = null) }
            Spacer(Modifier.weight(1f))
            // toInt truncates, so a non-whole angle such as 12.7 shows as 12°.
            Text(text = "${rotationDeg.floatValue.toInt()}°", style = MaterialTheme.typography.labelSmall)
        }
    }
}
