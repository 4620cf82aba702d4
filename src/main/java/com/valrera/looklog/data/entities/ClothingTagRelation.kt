/*
 * A join table linking clothing items to tags. The composite key (clothingId, tagId) allows each
 * pair only once. Deleting either the item or the tag removes its links through the cascading
 * foreign keys, and each column has its own index.
 */
package com.valrera.looklog.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import java.util.Date
import java.util.UUID

@Entity(
    tableName = "clothing_tag_relations",
    primaryKeys = ["clothingId", "tagId"],
    foreignKeys = [
        ForeignKey(
            entity = ClothingItemEntity::class,
            parentColumns = ["id"],
            childColumns = ["clothingId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = TagEntity::class,
            parentColumns = ["id"],
            childColumns = ["tagId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("clothingId"), Index("tagId")]
)
data class ClothingTagRelation(
    val clothingId: UUID,
    val tagId: UUID,
    val createdAt: Date = Date()
)
