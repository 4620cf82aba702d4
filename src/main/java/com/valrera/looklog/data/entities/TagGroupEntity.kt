package com.valrera.looklog.data.entities

import java.util.Date
import java.util.UUID

/**
 * 标签分组实体。
 */
data class TagGroupEntity(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    /** 排序顺序。 */
    val sortOrder: Int = 0,
    val createdAt: Date = Date()
)
