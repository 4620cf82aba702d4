/*
 * Room entity for the outfits table, holding one outfit's name, local image path, creation date,
 * linked clothing item ids, transform JSON and category; equals and hashCode are overridden to
 * agree on all seven fields.
 */
package com.valrera.looklog.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import java.util.UUID

/**
 * 穿搭记录实体
 */
@Entity(tableName = "outfits")
data class OutfitEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val name: String,
    val imagePath: String,            // 本地文件路径
    val dateCreated: Date = Date(),
    val associatedClothingItemIds: List<UUID>,
    val clothingTransformsJson: String = "",
    val category: String = "日常"      // 穿搭分类
) {
    // 只与同一具体类的实例比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Runtime classes must match exactly, so null or any other type returns false.
        if (javaClass != other?.javaClass) return false

        other as OutfitEntity

        if (id != other.id) return false
        if (name != other.name) return false
        if (imagePath != other.imagePath) return false
        if (dateCreated != other.dateCreated) return false
        // List equality is element by element, so the same ids in a different order count as
        // unequal.
        if (associatedClothingItemIds != other.associatedClothingItemIds) return false
        if (clothingTransformsJson != other.clothingTransformsJson) return false
        if (category != other.category) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Each field folds in as 31 times the running hash plus its own hash, in the same order
        // equals uses.
        result = 31 * result + name.hashCode()
        result = 31 * result + imagePath.hashCode()
        result = 31 * result + dateCreated.hashCode()
        result = 31 * result + associatedClothingItemIds.hashCode()
        result = 31 * result + clothingTransformsJson.hashCode()
        result = 31 * result + category.hashCode()
        return result
    }
}
