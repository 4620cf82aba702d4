/*
 * Moves the given items into one category, adds that category to the saved order if it is new,
 * then rebuilds categories from the current item list.
 */
package com.valrera.looklog.viewmodels

import java.util.UUID

suspend fun ClosetViewModel.runUpdateClothingsCategory(newCategoryRaw: String, itemIds: List<UUID>) {
    val targetCategory = if (newCategoryRaw.isBlank()) "未分类" else newCategoryRaw
    itemIds.forEach { id ->
        val item = getClothingItemById(id) ?: allClothingItems.value.find { it.id == id }
        if (item != null) repository.updateClothingItem(item.copy(category = targetCategory))
    }
    // Unlike the single-item update, "未分类" can be added to the order here.
    if (targetCategory != "全部" && targetCategory.isNotBlank()) {
        val order = loadCategoryOrder().toMutableList()
        if (!order.contains(targetCategory)) {
            order.add(targetCategory)
            saveCategoryOrder(order)
        }
    }
    updateCategories(allClothingItems.value)
}
