/*
 * A row of the clothing_items table, holding one garment's category, price, wear count, image
 * path, dates, seasons and note. equals and hashCode are written by hand over all ten fields, so
 * the two must stay in step. A field added to one but not the other would let equal items hash
 * differently and break sets and maps.
 */
package com.valrera.looklog.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.valrera.looklog.model.Season
import java.util.Date
import java.util.UUID

@Entity(tableName = "clothing_items")
data class ClothingItemEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val category: String,
    val price: Double,
    val wearCount: Int,
    val imagePath: String?,
    val dateAdded: Date,
    val isInSeason: Boolean,
    val purchaseDate: Date?,
    val seasons: Set<Season>,
    val note: String?
) {
    // Equality requires the exact same class and compares price numerically
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ClothingItemEntity

        if (id != other.id) return false
        if (category != other.category) return false
        if (price != other.price) return false
        if (wearCount != other.wearCount) return false
        if (imagePath != other.imagePath) return false
        if (dateAdded != other.dateAdded) return false
        if (isInSeason != other.isInSeason) return false
        if (purchaseDate != other.purchaseDate) return false
        if (seasons != other.seasons) return false
        if (note != other.note) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier fold: the running total is multiplied by 31 before each
        // field's hash is added, and a null nullable field adds 0.
        var result = id.hashCode()
        result = 31 * result + category.hashCode()
        result = 31 * result + price.hashCode()
        // wearCount is an Int, so its own value serves as its hash.
        result = 31 * result + wearCount
        result = 31 * result + (imagePath?.hashCode() ?: 0)
        result = 31 * result + dateAdded.hashCode()
        result = 31 * result + isInSeason.hashCode()
        result = 31 * result + (purchaseDate?.hashCode() ?: 0)
        result = 31 * result + seasons.hashCode()
        result = 31 * result + (note?.hashCode() ?: 0)
        return result
    }
}
