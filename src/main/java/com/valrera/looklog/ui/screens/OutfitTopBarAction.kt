/*
 * Composable top bar action that shows a save button wired to OutfitSaveClick, passing along the
 * canvas items, selection, save area bounds, context, density, captured bitmap state and naming
 * dialog flag.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.graphics.Rect
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Density
import java.util.UUID

internal class OutfitTopBarAction(
    private val canvasItems: SnapshotStateList<CanvasItem>,
    private val selectedItemId: MutableState<UUID?>,
    private val saveAreaBounds: State<Rect?>,
    private val context: Context,
    private val density: Density,
    private val capturedOutfitBitmap: MutableState<ImageBitmap?>,
    private val showNamingDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(topAppBarScope: RowScope) {
        // Reading canvasItems here ties the button to the list, so it stays disabled while the
        // canvas is empty, and a new click handler is built on each recomposition.
        Button(onClick = OutfitSaveClick(selectedItemId, saveAreaBounds, canvasItems, context, density, capturedOutfitBitmap, showNamingDialog), enabled = canvasItems.isNotEmpty(), content = { Text("保存") },
        )
    }
}
