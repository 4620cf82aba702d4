/*
 * Stores extra images for a clothing item, each row tied to its item by clothingId. Deleting the
 * item deletes its detail images through the cascading foreign key. The clothingId index keeps
 * lookups by item and the cascade checks cheap.
 */
package com.valrera.looklog.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date
import java.util.UUID

@Entity(
    tableName = "clothing_detail_images",
    foreignKeys = [
        ForeignKey(
            entity = ClothingItemEntity::class,
            parentColumns = ["id"],
            childColumns = ["clothingId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("clothingId")]
)
data class ClothingDetailImageEntity(
    @PrimaryKey
    val id: UUID = UUID.randomUUID(),
    val clothingId: UUID,
    val imagePath: String,
    val sortOrder: Int = 0,
    val createdAt: Date = Date()
)
