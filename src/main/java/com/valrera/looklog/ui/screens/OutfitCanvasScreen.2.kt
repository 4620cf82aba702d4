package com.valrera.looklog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Slider and layer controls for one canvas item. itemIndex is the item's position among
 * canvasItemsSize items, and -1 turns off both layer buttons.
 */
@Composable
private fun CompactControlPanel(
    item: CanvasItem,
    itemIndex: Int,
    canvasItemsSize: Int,
    onRotationChange: (Float) -> Unit,
    onScaleChange: (Float) -> Unit,
    onLayerOrderChange: (LayerDirection) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 旋转控制 - 紧凑版
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(28.dp)
        ) {
            Icon(
                Icons.Default.RotateRight,
                contentDescription = "旋转",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
            // The slider's local value below is keyed on item.id, so picking another item starts
            // from that item's own rotation rather than the last one shown.
            Spacer(modifier = Modifier.width(6.dp))
            // 本地状态，拖动时即时显示
            var displayRotation by remember(item.id) { mutableFloatStateOf(item.rotation) }
            // 当外部状态变化时更新本地状态
            LaunchedEffect(item.rotation) {
                // Copies a rotation changed elsewhere into the local value, which would otherwise
                // keep its old reading for the same item.
                displayRotation = item.rotation
            }
            // The local value is set before the callback so the thumb follows the drag at once.
            // onRotationChange fires on every drag step, not only on release.
            Slider(
                value = displayRotation,
                onValueChange = { newValue ->
                    displayRotation = newValue
                    onRotationChange(newValue)
                },
                valueRange = 0f..360f,
                modifier = Modifier.weight(1f).height(24.dp)
            )
        }
        
        // 缩放控制 - 紧凑版
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(28.dp)
        ) {
            Icon(
                Icons.Default.Search,
                contentDescription = "缩放",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(6.dp))
            // 本地状态，拖动时即时显示
            var displayScale by remember(item.id) { mutableFloatStateOf(item.scale) }
            // 当外部状态变化时更新本地状态
            LaunchedEffect(item.scale) {
                // Same sync as rotation: an outside change to item.scale replaces the local value.
                displayScale = item.scale
            }
            // The lower bound of 0.1 keeps the slider from ever producing a zero scale.
            // onScaleChange fires on every drag step, like rotation.
            Slider(
                value = displayScale,
                onValueChange = { newValue ->
                    displayScale = newValue
                    onScaleChange(newValue)
                },
                valueRange = 0.1f..3.0f,
                modifier = Modifier.weight(1f).height(24.dp)
            )
        }
        
        // 图层顺序控制 - 紧凑版，与旋转和缩放对齐
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(28.dp)
        ) {
            Icon(
                Icons.Default.Layers,
                contentDescription = "图层顺序",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(6.dp))
            // Both layer buttons take weight 1f, so they split the row width equally after the
            // icon and spacer.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 下移按钮
                Box(
                    modifier = Modifier
                        .height(24.dp)
                        .weight(1f)
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            if (itemIndex > 0) {
                                // Down is active only when itemIndex > 0, so both the first item
                                // and -1 stay disabled. This test must match the clickable's
                                // enabled flag so the look follows whether the button works.
                                MaterialTheme.colorScheme.secondaryContainer
                            } else {
                                // The disabled look is a half-alpha background with 0.38-alpha
                                // content, and the same pattern is used for the up button.
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                            }
                        )
                        .clickable(
                            onClick = { onLayerOrderChange(LayerDirection.DOWN) },
                            enabled = itemIndex > 0
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = "下移一层",
                            modifier = Modifier.size(12.dp),
                            tint = if (itemIndex > 0) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                            }
                        )
                        Text(
                            text = "下移",
                            color = if (itemIndex > 0) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                            },
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 9.sp
                            )
                        )
                    }
                }
                
                // 上移按钮
                Box(
                    modifier = Modifier
                        .height(24.dp)
                        .weight(1f)
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            if (itemIndex >= 0 && itemIndex < canvasItemsSize - 1) {
                                // Up is active for indexes 0 through canvasItemsSize - 2. With 3
                                // items that means only 0 and 1; with 1 item it is never active.
                                // Keep this test identical in background, enabled, tint and text
                                // color.
                                MaterialTheme.colorScheme.secondaryContainer
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                            }
                        )
                        .clickable(
                            onClick = { onLayerOrderChange(LayerDirection.UP) },
                            enabled = itemIndex >= 0 && itemIndex < canvasItemsSize - 1
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowUp,
                            contentDescription = "上移一层",
                            modifier = Modifier.size(12.dp),
                            tint = if (itemIndex >= 0 && itemIndex < canvasItemsSize - 1) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                            }
                        )
                        Text(
                            text = "上移",
                            color = if (itemIndex >= 0 && itemIndex < canvasItemsSize - 1) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                            },
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 9.sp
                            )
                        )
                    }
                }
            }
        }
    }
}
