/*
 * Draws the detail screen's top-bar action. In edit mode it shows a save button that builds an
 * updated copy of the item from the edit state holders and passes it to the view model; otherwise
 * it shows an edit button that seeds that edit state and switches into edit mode. All state lives
 * in the MutableState holders passed in and is shared with the screen, so each write here
 * recomposes whatever reads it. Save depends on the values the edit click seeded, such as
 * editInputImage holding the loaded bitmap.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import com.valrera.looklog.viewmodels.ClosetViewModel

internal class ClothingDetailTopBarActions(
    private val loadedImage: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val editInputImage: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val editIsShowingOriginal: androidx.compose.runtime.MutableState<Boolean>,
    private val editOutputImage: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val editIsLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val backgroundProcessingTrigger: androidx.compose.runtime.MutableState<Int>,
    private val isEditing: androidx.compose.runtime.MutableState<Boolean>,
    private val clothingItem: androidx.compose.runtime.State<ClothingItem?>,
    private val editSeasons: androidx.compose.runtime.snapshots.SnapshotStateList<Season>,
    private val viewModel: ClosetViewModel,
    private val wearCount: androidx.compose.runtime.MutableState<Int>,
    private val currentCategory: androidx.compose.runtime.MutableState<String>,
    private val editPrice: androidx.compose.runtime.MutableState<String>,
    private val editNote: androidx.compose.runtime.MutableState<String>,
    private val editPurchaseDate: androidx.compose.runtime.MutableState<java.util.Date?>,
    private val selectedTags: androidx.compose.runtime.MutableState<Set<java.util.UUID>>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Exactly one button is shown, chosen by isEditing.
        if (isEditing.value) {
            // Save does nothing if the item has not loaded yet. The saved image is the input
            // bitmap while the original is shown, and the output bitmap otherwise, which can be
            // null. A price that does not parse, such as "12,5", keeps item.price. An empty season
            // selection becomes ALL_SEASON, and a blank note becomes null. Tags go both into the
            // copy and through updateClothingTags. loadedImage is replaced only by a non-null
            // bitmap.
            IconButton(
                onClick = {
                    val item = clothingItem.value ?: return@IconButton
                    val bitmapToSave = if (editIsShowingOriginal.value) editInputImage.value else editOutputImage.value
                    val finalCount = wearCount.value
                    val finalCat = currentCategory.value
                    val finalPrice = editPrice.value.toDoubleOrNull() ?: item.price
                    val finalSeasons = if (editSeasons.isEmpty()) setOf(Season.ALL_SEASON) else editSeasons.toSet()
                    val finalNote = editNote.value.takeIf { it.isNotBlank() }
                    val updated = item.copy(
                        category = finalCat,
                        price = finalPrice,
                        wearCount = finalCount,
                        imageData = bitmapToSave,
                        purchaseDate = editPurchaseDate.value,
                        tags = selectedTags.value.toMutableSet(),
                        seasons = finalSeasons,
                        note = finalNote
                    )
                    viewModel.updateClothingItem(updated)
                    viewModel.updateClothingTags(item.id, selectedTags.value.toList())
                    if (bitmapToSave != null) loadedImage.value = bitmapToSave
                    isEditing.value = false
                }
            ) {
                Icon(Icons.Default.Check, contentDescription = "保存")
            }
        } else {
            // The keys are the holder objects, not their values, so the lambda is rebuilt only if
            // a holder is swapped, and it reads current values at click time.
            val onEditClick = remember(
                loadedImage,
                editInputImage,
                editIsShowingOriginal,
                editOutputImage,
                editIsLoading,
                backgroundProcessingTrigger,
                isEditing
            ) {
                {
                    // Each edit session starts from the current loaded bitmap, with the original
                    // shown, no output, no loading, and the trigger back at 0. isEditing is set
                    // last, which swaps this button for save.
                    val originalBitmap = loadedImage.value
                    editInputImage.value = originalBitmap
                    editIsShowingOriginal.value = true
                    editOutputImage.value = null
                    editIsLoading.value = false
                    backgroundProcessingTrigger.value = 0
                    isEditing.value = true
                }
            }
            IconButton(
                onClick = onEditClick
            ) {
                Icon(Icons.Default.Edit, contentDescription = "编辑")
            }
        }
    }
}
