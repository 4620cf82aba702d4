/*
 * A query result shape rather than a table: a tag's stored columns, with the "order" column read
 * into sortOrder, plus a computed usageCount.
 */
package com.valrera.looklog.data.dao

import androidx.room.ColumnInfo
import com.valrera.looklog.data.entities.TagScope
import java.util.Date
import java.util.UUID

data class TagWithUsageCount(
    val id: UUID,
    val name: String,
    val scope: TagScope,
    val categoryIds: Set<String>?,
    val groupId: UUID?,
    @ColumnInfo(name = "order") val sortOrder: Int,
    val createdAt: Date,
    val updatedAt: Date,
    val usageCount: Int
)
