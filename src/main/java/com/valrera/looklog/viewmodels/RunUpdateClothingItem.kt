/*
 * Saves an edited clothing item and its tags, then appends its category to the saved category
 * order if that order lacks it.
 */
package com.valrera.looklog.viewmodels

import com.valrera.looklog.model.ClothingItem

suspend fun ClosetViewModel.runUpdateClothingItem(item: ClothingItem) {
    val finalItem = if (item.category.isNullOrBlank()) item.copy(category = "未分类") else item
    repository.updateClothingItem(finalItem)
    tagRepository.updateClothingTags(finalItem.id, finalItem.tags.toList())
    val cat = finalItem.category
    // The "未分类" fallback and "全部" are kept out of the saved order.
    if (!cat.isNullOrBlank() && cat != "全部" && cat != "未分类") {
        val order = loadCategoryOrder().toMutableList()
        if (!order.contains(cat)) {
            order.add(cat)
            saveCategoryOrder(order)
        }
    }
}
