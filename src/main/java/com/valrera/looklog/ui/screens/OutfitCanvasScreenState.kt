/*
 * Gives each screen state holder a top-level getter and, for MutableState holders, a setter, each
 * passing straight through the holder's value. A getter called during composition subscribes its
 * caller to that value, and a setter's write triggers recomposition of those readers. The caller
 * creates and owns every holder, and these functions keep no state of their own.
 */
package com.valrera.looklog.ui.screens

import android.graphics.Rect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import java.util.UUID

// Read and write helpers for the state holders behind the outfit canvas screen's delegated properties.

internal fun showClothingPicker(showClothingPickerState: MutableState<Boolean>): Boolean =
    showClothingPickerState.value

internal fun setShowClothingPicker(showClothingPickerState: MutableState<Boolean>, value: Boolean) {
    showClothingPickerState.value = value
}

internal fun canvasSize(canvasSizeState: MutableState<IntSize>): IntSize =
    canvasSizeState.value

internal fun setCanvasSize(canvasSizeState: MutableState<IntSize>, value: IntSize) {
    canvasSizeState.value = value
}

/**
 * A null id is stored and returned unchanged, so callers must handle the absent case.
 */
internal fun selectedItemId(selectedItemIdState: MutableState<UUID?>): UUID? =
    selectedItemIdState.value

internal fun setSelectedItemId(selectedItemIdState: MutableState<UUID?>, value: UUID?) {
    selectedItemIdState.value = value
}

/**
 * Private, so only code in this file can read this flag, although its setter below is internal.
 */
private fun showNamingDialog(showNamingDialogState: MutableState<Boolean>): Boolean =
    showNamingDialogState.value

internal fun setShowNamingDialog(showNamingDialogState: MutableState<Boolean>, value: Boolean) {
    showNamingDialogState.value = value
}

internal fun outfitName(outfitNameState: MutableState<String>): String =
    outfitNameState.value

internal fun setOutfitName(outfitNameState: MutableState<String>, value: String) {
    outfitNameState.value = value
}

internal fun capturedOutfitBitmap(capturedOutfitBitmapState: MutableState<ImageBitmap?>): ImageBitmap? =
    capturedOutfitBitmapState.value

/**
 * Passing null clears the stored bitmap.
 */
internal fun setCapturedOutfitBitmap(capturedOutfitBitmapState: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    capturedOutfitBitmapState.value = value
}

internal fun currentSelectedCategory(currentSelectedCategoryState: MutableState<String>): String =
    currentSelectedCategoryState.value

internal fun setCurrentSelectedCategory(currentSelectedCategoryState: MutableState<String>, value: String) {
    currentSelectedCategoryState.value = value
}

/**
 * Takes read-only State, so the bounds are set elsewhere and have no setter in this file.
 */
internal fun saveAreaBounds(saveAreaBoundsState: State<Rect>): Rect =
    saveAreaBoundsState.value

/**
 * This reader and the next take read-only State and are private, so neither has a setter and both
 * are visible only within this file.
 */
private fun selectedItem(selectedItemState: State<CanvasItem?>): CanvasItem? =
    selectedItemState.value

private fun selectedItemIndex(selectedItemIndexState: State<Int>): Int =
    selectedItemIndexState.value
