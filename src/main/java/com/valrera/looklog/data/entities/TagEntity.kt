package com.valrera.looklog.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import java.util.UUID

/**
 * 个人标签实体。
 * 作用域：全局（GLOBAL）或 衣物品类（CATEGORY）。
 */
@Entity(tableName = "tags")
data class TagEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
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
    @ColumnInfo(name = "order") val sortOrder: Int = 0,
    val createdAt: Date = Date(),
    val updatedAt: Date = Date(),
    val usageCount: Int = 0,
    val nameEn: String? = null,
    val nameFan: String? = null
)
