/*
 * Saves the pending outfit card twice over. It first adds it to the saved outfits through
 * outfitViewModel, then adds it as a timeline entry for selectedDate, linking and counting a wear
 * for each selected item. Finally it shows a toast, clears the add-outfit state and calls
 * onDismiss. Apart from the extra addOutfit call and the description prefix, the steps match the
 * timeline-only save.
 */
package com.valrera.looklog.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asAndroidBitmap
import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.OutfitViewModel
import com.valrera.looklog.viewmodels.TimelineViewModel
import java.time.LocalDate

internal class SaveOutfitToTryOnAndTimelineAction(
    private val outfitViewModel: OutfitViewModel,
    private val selectedDate: LocalDate,
    private val timelineViewModel: TimelineViewModel,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val pendingOutfitCard: MutableState<OutfitCard?>,
    private val selectedClothingItems: MutableState<List<ClothingItem>>,
    private val closetViewModel: ClosetViewModel,
    private val showSaveDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // pendingOutfitCard must be non-null here; otherwise a NullPointerException is thrown
        // before anything is saved.
        outfitViewModel.addOutfit(pendingOutfitCard.value!!)

        // The same card supplies the bitmap, name and clothingTransforms, so the timeline entry
        // mirrors the saved outfit.
        val timelineImage = TimelineImageRepository.TimelineImage(
            date = selectedDate,
            imageData = pendingOutfitCard.value!!.image.asAndroidBitmap(),
            description = "搭配: ${pendingOutfitCard.value!!.name}",
            sourceType = TimelineImageRepository.TimelineImageSourceType.CLOSET,
            clothingTransforms = pendingOutfitCard.value!!.clothingTransforms,
        )

        timelineViewModel.addTimelineImage(timelineImage)
        // Link each selected item to the new entry and count one more wear
        selectedClothingItems.value.forEach { clothing ->
            timelineViewModel.associateClothingWithTimelineImage(timelineImage.id, clothing.id)
            // The count rises by one per save for every selected item, for example from 0 to 1.
            closetViewModel.updateClothingItem(clothing.copy(wearCount = clothing.wearCount + 1))
        }

        Toast.makeText(context, "已保存到试衣间和穿搭日记", Toast.LENGTH_SHORT).show()
        // These resets run only after all reads of the pending card and the selection above are
        // finished.
        showSaveDialog.value = false
        pendingOutfitCard.value = null
        selectedClothingItems.value = emptyList()
        onDismiss()
    }
}
