/*
 * Saves the pending outfit card as a timeline entry for selectedDate without adding it to the
 * saved outfits. It records each selected item as worn on that entry, then shows a toast, clears
 * the add-outfit state and dismisses. The entry is added before items are linked to its id. The
 * shared state is cleared only after both reads of it are done.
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
import com.valrera.looklog.viewmodels.TimelineViewModel
import java.time.LocalDate

internal class SaveOutfitToTimelineAction(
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
        // pendingOutfitCard must be set before this runs; a null value throws NullPointerException
        // at the first !! here. The description is the fixed prefix followed by the card name.
        val timelineImage = TimelineImageRepository.TimelineImage(
            date = selectedDate,
            imageData = pendingOutfitCard.value!!.image.asAndroidBitmap(),
            description = "临时搭配: ${pendingOutfitCard.value!!.name}",
            sourceType = TimelineImageRepository.TimelineImageSourceType.CLOSET,
            clothingTransforms = pendingOutfitCard.value!!.clothingTransforms,
        )

        timelineViewModel.addTimelineImage(timelineImage)
        // Link each selected item to the new entry and count one more wear
        selectedClothingItems.value.forEach { clothing ->
            timelineViewModel.associateClothingWithTimelineImage(timelineImage.id, clothing.id)
            // Each save raises wearCount by one, so 3 becomes 4. Saving the same items again
            // counts another wear.
            closetViewModel.updateClothingItem(clothing.copy(wearCount = clothing.wearCount + 1))
        }

        Toast.makeText(context, "已保存到穿搭日记", Toast.LENGTH_SHORT).show()
        // Clearing happens last because the loop above still reads selectedClothingItems and the
        // entry is built from pendingOutfitCard.
        showSaveDialog.value = false
        pendingOutfitCard.value = null
        selectedClothingItems.value = emptyList()
        onDismiss()
    }
}
