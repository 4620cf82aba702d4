package com.valrera.looklog.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import java.util.UUID

/**
 * 标签分组实体。
 */
@Entity(tableName = "tag_groups")
data class TagGroupEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val name: String,
    /** 排序顺序。 */
    @ColumnInfo(name = "order") val sortOrder: Int = 0,
    val createdAt: Date = Date()
)
