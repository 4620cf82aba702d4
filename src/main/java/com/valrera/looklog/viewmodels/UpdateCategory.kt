/*
 * Renames a category in a coroutine: rewrites each matching item through the repository, then
 * patches the saved category order and recomputes categories from the current item list.
 */
package com.valrera.looklog.viewmodels

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// 更新分类名称
fun ClosetViewModel.updateCategory(oldCategory: String, newCategory: String) = viewModelScope.launch {
    // 避免更新未分类
    if (oldCategory == newCategory || oldCategory == "全部" || oldCategory == "未分类" || newCategory.isBlank() || newCategory == "全部" || newCategory == "未分类") {
        // Identical names, a reserved name on either side, or a blank target end the job with no
        // changes.
        return@launch // 不允许重命名为保留字或空
    }
    val itemsToUpdate = allClothingItems.value.filter { it.category == oldCategory } // 查找所有使用 oldCategory 的衣物
    itemsToUpdate.forEach { item ->
        repository.updateClothingItem(item.copy(category = newCategory)) // 逐个更新衣物的分类
    }

    // 更新保存的顺序列表
    val currentOrder = loadCategoryOrder().toMutableList()
    val index = currentOrder.indexOf(oldCategory)
    if (index != -1) { // 如果旧分类在顺序列表中
        // 如果新分类已存在于列表中 (可能发生合并)，则移除旧的
        if (currentOrder.contains(newCategory)) {
            // Merge case: the old slot is dropped so the target keeps its existing position.
            currentOrder.removeAt(index)
        } else {
            // 否则，替换旧的为新的
            currentOrder[index] = newCategory
        }
        saveCategoryOrder(currentOrder) // 保存更新后的顺序
    } else if (!currentOrder.contains(newCategory) && itemsToUpdate.any()) {
        // 如果旧分类不在顺序列表中，但确实有衣物被更新，则添加新分类
        currentOrder.add(newCategory)
        // Appended only when items actually changed, so renaming an unused category adds no entry.
        saveCategoryOrder(currentOrder)
    }
    updateCategories(allClothingItems.value) // 触发重新计算分类
}
