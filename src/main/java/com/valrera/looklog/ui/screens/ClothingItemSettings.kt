package com.valrera.looklog.ui.screens

/**
 * 新衣物的设置：添加衣物页把所选分类交给 ClosetViewModel 的保存方法。
 */
data class ClothingItemSettings(val categoryName: String)
