package com.valrera.looklog.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

suspend fun PointerInputScope.detectFabDrag(
    density: Density,
    fabOffset: MutableState<Offset>,
    scaffoldContentSize: MutableState<IntSize>,
    fabSize: MutableState<IntSize>
) {
    // Drags are consumed so parent scrolling never also sees them. Bounds hold the FAB paddingPx
    // inside each edge of the content.
    detectDragGestures(
        onDrag = { change, dragAmount ->
            change.consume()
            val newOffsetX = fabOffset.value.x + dragAmount.x
            val newOffsetY = fabOffset.value.y + dragAmount.y
            val paddingPx = with(density) { 16.dp.toPx() }

            if (scaffoldContentSize.value.width > 0 && scaffoldContentSize.value.height > 0 && fabSize.value.width > 0 && fabSize.value.height > 0) {
                // The offset is relative to the FAB's initial position: horizontally centered, bottom edge padded
                val initialX = (scaffoldContentSize.value.width - fabSize.value.width) / 2f
                val initialY = (scaffoldContentSize.value.height - fabSize.value.height - paddingPx)

                // With width 400, FAB 56 and padding 16: initialX 172, so X ranges -156..156.
                val minOffsetX = paddingPx - initialX
                val maxOffsetX = (scaffoldContentSize.value.width - fabSize.value.width - paddingPx) - initialX
                val minOffsetY = paddingPx - initialY
                // This always comes out to 0, so the FAB never moves below its start position.
                // With height 800: Y ranges -712..0.
                val maxOffsetY = (scaffoldContentSize.value.height - fabSize.value.height - paddingPx) - initialY

                val constrainedOffsetX = newOffsetX.coerceIn(minOffsetX, maxOffsetX)
                val constrainedOffsetY = newOffsetY.coerceIn(minOffsetY, maxOffsetY)
                fabOffset.value = Offset(constrainedOffsetX, constrainedOffsetY)
            } else {
                // Until both sizes are measured (non-zero), the offset is not clamped.
                fabOffset.value = Offset(newOffsetX, newOffsetY)
            }
        }
    )
}
