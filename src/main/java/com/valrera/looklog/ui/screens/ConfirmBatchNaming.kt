/*
 * Turns a batch of picked images into outfit cards once naming is confirmed. Each bitmap becomes
 * one OutfitCard with a shared base name and category and is passed to the view model. Then the
 * dialog flag and all three input holders are reset.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.viewmodels.OutfitViewModel

private class ConfirmBatchNaming(
    private val inspirationBaseName: MutableState<String>,
    private val inspirationCategory: MutableState<String>,
    private val categories: androidx.compose.runtime.State<List<String>>,
    private val inspirationBitmaps: MutableState<List<ImageBitmap>>,
    private val outfitViewModel: OutfitViewModel,
    private val showInspirationBatchNaming: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A blank name falls back to a fixed default. A blank category takes the first listed
        // category that differs from one excluded entry, or a fixed fallback if there is none.
        val base = inspirationBaseName.value.ifBlank { "\u7075\u611f" }
        val finalCategory = inspirationCategory.value.ifBlank {
            categories.value.firstOrNull { it != "\u5168\u90E8" } ?: "\u65E5\u5E38"
        }
        // With three images and base "Look", the names are "Look 1", "Look 2" and "Look 3", while
        // a single image keeps the bare base. Cards start with no linked clothing items.
        inspirationBitmaps.value.forEachIndexed { index, img ->
            val name = if (inspirationBitmaps.value.size > 1) "$base ${index + 1}" else base
            outfitViewModel.addOutfit(
                OutfitCard(
                    name = name,
                    category = finalCategory,
                    image = img,
                    associatedClothingItems = emptyList()
                )
            )
        }
        // The reset runs only after the loop, so every bitmap is read before the list is emptied.
        showInspirationBatchNaming.value = false
        inspirationBitmaps.value = emptyList()
        inspirationBaseName.value = ""
        inspirationCategory.value = ""
    }
}
