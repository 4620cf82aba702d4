/*
 * Drag handler for the floating button. It adds each drag delta to a shared offset and clamps the
 * result so the button stays 16 dp inside the scaffold content. The offset is measured from the
 * button's resting spot, which is horizontally centred and 16 dp above the bottom, so (0,0) means
 * unmoved. Until both measured sizes are positive, the offset moves unclamped.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * 悬浮按钮拖拽手势检测器
 */
internal suspend fun PointerInputScope.detectFabDrag(
    density: Density,
    fabOffset: MutableState<Offset>,
    scaffoldContentSize: MutableState<IntSize>,
    fabSize: MutableState<IntSize>
) {
    detectDragGestures(
        onDrag = { change, dragAmount ->
            change.consume()
            val newOffsetX = fabOffset.value.x + dragAmount.x
            val newOffsetY = fabOffset.value.y + dragAmount.y

            val paddingPx = with(density) { 16.dp.toPx() }

            // Calculate constraints
            if (scaffoldContentSize.value.width > 0 && scaffoldContentSize.value.height > 0 && fabSize.value.width > 0 && fabSize.value.height > 0) {
                // Default Position in Scaffold Content coordinate system
                val initialX = (scaffoldContentSize.value.width - fabSize.value.width) / 2.0f
                val initialY = scaffoldContentSize.value.height - fabSize.value.height - paddingPx

                // Min/Max offsets relative to initial position (which is offset 0,0)
                // We want the FAB's top-left corner to be within [paddingPx, width - fabWidth - paddingPx]

                val minOffsetX = paddingPx - initialX
                // Example: with content width 1080, button width 160 and padding 42 px, initialX
                // is 460, so the X offset is clamped to [-418, 418].
                val maxOffsetX = (scaffoldContentSize.value.width - fabSize.value.width - paddingPx) - initialX

                val minOffsetY = paddingPx - initialY
                // maxOffsetY is always 0, because initialY already sits at the bottom limit, so
                // from rest the button can move only upward.
                val maxOffsetY = (scaffoldContentSize.value.height - fabSize.value.height - paddingPx) - initialY

                val constrainedOffsetX = newOffsetX.coerceIn(minOffsetX, maxOffsetX)
                val constrainedOffsetY = newOffsetY.coerceIn(minOffsetY, maxOffsetY)

                fabOffset.value = Offset(constrainedOffsetX, constrainedOffsetY)
            } else {
                // Fallback if sizes not yet available
                fabOffset.value = Offset(newOffsetX, newOffsetY)
            }
        }
    )
}
