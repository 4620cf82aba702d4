/*
 * Save button for the inspiration naming dialog. On click it builds an OutfitCard from the first
 * pending bitmap and the typed name and category, then hands it to the view model. It then closes
 * the dialog and clears all the naming state. Only the first bitmap is saved, and the rest are
 * dropped by the reset.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.viewmodels.OutfitViewModel

/**
 * 灵感图命名弹窗的保存按钮。
 * 根据输入的名字和分类组装一张 OutfitCard 保存到 ViewModel 列表。
 */
@Composable
internal fun InspirationSaveButton(
    outfitViewModel: OutfitViewModel,
    inspirationBitmaps: MutableState<List<ImageBitmap>>,
    inspirationName: MutableState<String>,
    inspirationCategory: MutableState<String>,
    categories: State<List<String>>,
    showInspirationNaming: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            val bitmap = inspirationBitmaps.value.first()
            val name = inspirationName.value.ifBlank { "灵感" }
            val category = inspirationCategory.value.ifBlank {
                // A blank category falls back to the first category other than "全部", or to "日常" if
                // there is none.
                categories.value.firstOrNull { it != "全部" } ?: "日常"
            }

            val newOutfit = OutfitCard(
                image = bitmap,
                name = name,
                associatedClothingItems = emptyList(),
                category = category
            )

            outfitViewModel.addOutfit(newOutfit)

            showInspirationNaming.value = false
            inspirationBitmaps.value = emptyList()
            inspirationName.value = ""
            inspirationCategory.value = ""
        }
    ) {
        Text("保存")
    }
}
