/*
 * Takes an outfit card, first resets the same canvas state that CanvasResetAction clears, then
 * passes the card together with all captured screen state to applyOutfitCardUpdate. Every
 * dependency is fixed at construction, so one instance always works on a single image id and on
 * the allClothingItems list it was built with.
 */
package com.valrera.looklog.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.TimelineViewModel

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

internal class OutfitCardUpdateHandler(
    private val showUpdateCanvas: MutableState<Boolean>,
    private val updateSelectedClothing: MutableState<List<ClothingItem>>,
    private val existingOutfitForCanvas: MutableState<OutfitCard?>,
    private val canvasPreSelectedItems: MutableState<List<ClothingItem>>,
    private val editingExistingCanvas: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val timelineViewModel: TimelineViewModel,
    private val imageId: UUID,
    private val context: Context,
    private val associatedClothingIds: MutableState<List<UUID>>,
    private val closetViewModel: ClosetViewModel,
    private val allClothingItems: List<ClothingItem>,
    private val refreshTrigger: MutableState<Int>,
    private val hasError: MutableState<Boolean>,
    private val errorMessage: MutableState<String>
) : (OutfitCard) -> Unit {
    override fun invoke(outfitCard: OutfitCard) {
        // The reset runs before the update is applied, so the canvas state is cleared regardless
        // of what applyOutfitCardUpdate then does.
        showUpdateCanvas.value = false
        updateSelectedClothing.value = emptyList()
        existingOutfitForCanvas.value = null
        canvasPreSelectedItems.value = emptyList()
        editingExistingCanvas.value = false
        // The source type is fixed to CLOSET for every card this handler receives.
        applyOutfitCardUpdate(
            coroutineScope = coroutineScope,
            timelineViewModel = timelineViewModel,
            imageId = imageId,
            context = context,
            associatedClothingIds = associatedClothingIds,
            closetViewModel = closetViewModel,
            allClothingItems = allClothingItems,
            refreshTrigger = refreshTrigger,
            hasError = hasError,
            errorMessage = errorMessage,
            outfitCard = outfitCard,
            sourceType = TimelineImageRepository.TimelineImageSourceType.CLOSET
        )
    }
}
