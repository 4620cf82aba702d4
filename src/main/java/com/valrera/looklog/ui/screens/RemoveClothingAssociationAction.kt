/*
 * Unlinks a clothing item from a timeline image and lowers the item's wear count by one. When no
 * image is held, invoking does nothing, so the count only changes together with an association
 * removal.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.TimelineViewModel

class RemoveClothingAssociationAction(
    private val timelineImage: TimelineImageRepository.TimelineImage?,
    private val timelineViewModel: TimelineViewModel,
    private val clothing: ClothingItem,
    private val closetViewModel: ClosetViewModel
) : () -> Unit {
    override fun invoke() {
        timelineImage?.let { currentImage ->
            timelineViewModel.removeClothingAssociation(currentImage.id, clothing.id)
            // Undo the wear counted for this outfit, never going below zero
            if (clothing.wearCount > 0) {
                // The new count comes from the item held since construction, so wearCount 3 is
                // saved as 2.
                closetViewModel.updateClothingItem(clothing.copy(wearCount = clothing.wearCount - 1))
            }
        }
    }
}
