package com.valrera.looklog.ui.components

import com.valrera.looklog.model.ClothingItem

/**
 * 一个"什么也不做"的占位回调，作为 [ClothingItemCard] 中单品回调的默认值。
 */
internal val ClothingItemCardNoOpAction: (ClothingItem) -> Unit = { }
