package com.valrera.looklog.data.entities

import java.util.UUID

/**
 * 时间轴图片与衣物的多对多关联
 */
data class TimelineClothingRelation(
    val timelineImageId: UUID,
    val clothingItemId: UUID
)
