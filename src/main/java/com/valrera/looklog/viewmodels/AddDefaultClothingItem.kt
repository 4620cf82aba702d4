/*
 * Adds a supplied default item via the view model's ordinary add call.
 */
package com.valrera.looklog.viewmodels

import com.valrera.looklog.model.ClothingItem

/**
 * 添加默认服装项目
 */
fun ClosetViewModel.addDefaultClothingItem(defaultItem: ClothingItem) {
    addClothingItem(defaultItem)
}
