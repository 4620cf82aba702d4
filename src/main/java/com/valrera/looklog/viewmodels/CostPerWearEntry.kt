package com.valrera.looklog.viewmodels

import com.valrera.looklog.model.ClothingItem

/**
 * 单件衣物的每次穿着成本及来源（本年度穿搭记录 / 累计穿着次数），供年度汇总比较择优。
 */
data class CostPerWearEntry(
    val item: ClothingItem,
    val wearCount: Int,
    val costPerWear: Double,
    val fromTimeline: Boolean
)
