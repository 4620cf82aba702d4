package com.valrera.looklog.data.entities

import androidx.room.Entity
import java.util.UUID

/**
 * 时间轴图片与衣物的多对多关联
 */
@Entity(tableName = "timeline_clothing_relations", primaryKeys = ["timelineImageId", "clothingItemId"])
data class TimelineClothingRelation(
    val timelineImageId: UUID,
    val clothingItemId: UUID
)
