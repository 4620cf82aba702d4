/*
 * Resets the update-canvas state in one call: hides the canvas, clears both selected-item lists,
 * drops the outfit being edited and turns editing off.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.OutfitCard

internal class CanvasResetAction(
    private val showUpdateCanvas: MutableState<Boolean>,
    private val updateSelectedClothing: MutableState<List<ClothingItem>>,
    private val existingOutfitForCanvas: MutableState<OutfitCard?>,
    private val canvasPreSelectedItems: MutableState<List<ClothingItem>>,
    private val editingExistingCanvas: MutableState<Boolean>
) : () -> Unit {
    /**
     * OutfitCardUpdateHandler performs these same five writes before applying a card; keep the two
     * in step.
     */
    override fun invoke() {
        showUpdateCanvas.value = false
        updateSelectedClothing.value = emptyList()
        existingOutfitForCanvas.value = null
        canvasPreSelectedItems.value = emptyList()
        editingExistingCanvas.value = false
    }
}
