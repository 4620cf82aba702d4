/*
 * Does the same two saves as runUpdateClothingItem but leaves the category order untouched,
 * logging each step under the ClosetViewModel tag.
 */
package com.valrera.looklog.viewmodels

import android.util.Log
import com.valrera.looklog.model.ClothingItem

suspend fun ClosetViewModel.runUpdateClothingItemAsync(item: ClothingItem) {
    // A null or blank category is replaced by "未分类" before anything is stored.
    val finalItem = if (item.category.isNullOrBlank()) item.copy(category = "未分类") else item
    Log.d("ClosetViewModel", "updateClothingItemAsync - 最终更新项标签: ${finalItem.tags}")
    repository.updateClothingItem(finalItem)
    Log.d("ClosetViewModel", "updateClothingItemAsync - 已调用 repository.updateClothingItem")
    tagRepository.updateClothingTags(finalItem.id, finalItem.tags.toList())
    Log.d("ClosetViewModel", "updateClothingItemAsync - 已调用 tagRepository.updateClothingTags with tags: ${finalItem.tags.toList()}")
}
