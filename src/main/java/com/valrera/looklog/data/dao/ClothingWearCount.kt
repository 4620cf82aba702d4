package com.valrera.looklog.data.dao

import java.util.UUID

/**
 * 衣服穿着次数数据类
 */
data class ClothingWearCount(
    val clothingItemId: UUID,
    val wearCount: Int
)
