package com.valrera.looklog.data.entities

import java.util.Date
import java.util.UUID

/**
 * 个人标签实体。
 * 作用域：全局（GLOBAL）或 衣物品类（CATEGORY）。
 */
data class TagEntity(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val scope: TagScope,
    /**
     * 适用品类。
     * null 表示未定义。
     */
    val categoryIds: Set<String>? = null,
    /** 所属标签分组 id，null 表示未分组。 */
    val groupId: UUID? = null,
    /** 排序顺序。 */
    val sortOrder: Int = 0,
    val createdAt: Date = Date(),
    val updatedAt: Date = Date()
)
