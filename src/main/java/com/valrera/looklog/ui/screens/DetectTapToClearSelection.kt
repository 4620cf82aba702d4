/*
 * Pointer input handler that clears the shared selection on each tap by way of
 * ClearSelectionOnTap.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.UUID

internal class DetectTapToClearSelection(
    private val selectedItemId: MutableState<UUID?>
) : suspend (PointerInputScope) -> Unit {

    override suspend operator fun invoke(pointerInputScope: PointerInputScope) {
        // Suspends while the pointer input coroutine is active and handles taps until it is
        // cancelled.
        pointerInputScope.detectTapGestures(onTap = ClearSelectionOnTap(selectedItemId))
    }
}
