/*
 * Saves a reordered category list without the two reserved names, then recomputes categories.
 */
package com.valrera.looklog.viewmodels

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// 保存调整后的分类顺序
fun ClosetViewModel.updateCategoryOrder(newOrder: List<String>) = viewModelScope.launch {
    // For example, [全部, A, B] is saved as [A, B].
    val orderToSave = newOrder.filter { it != "全部" && it != "未分类" } // 过滤掉特殊类别（"全部", "未分类"）
    saveCategoryOrder(orderToSave) // 单独保存普通分类的顺序
    updateCategories(allClothingItems.value) // 触发重新计算分类
}
