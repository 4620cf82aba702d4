/*
 * Defines one row of the timeline_images table: an image for a given date, held as raw bytes, as a
 * file path or as both, together with its description, source type, outfit JSON and weather text.
 * The data class holds a ByteArray, so equals and hashCode are written out by hand, and they must
 * stay in step field for field.
 */
package com.valrera.looklog.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate
import java.util.UUID

@Entity(tableName = "timeline_images")
data class TimelineImageEntity(
    @PrimaryKey
    val id: UUID = UUID.randomUUID(),
    
    val date: LocalDate, // 保存日期
    
    val imageData: ByteArray?, // 图片二进制数据
    
    val description: String = "", // 图片描述
    
    val createdAt: LocalDate = LocalDate.now(), // 创建日期
    
    val imagePath: String? = null, // 图片文件路径
    
    // 来源类型，默认为 GALLERY（相册）
    val sourceType: String = "GALLERY",
    
    // 当日穿搭组合的JSON字符串
    val clothingTransformsJson: String = "",
    
    // 天气描述
    val weatherDescription: String? = null
) {
    // 按内容比较图片数据，而不是按数组引用
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TimelineImageEntity

        if (id != other.id) return false
        if (date != other.date) return false
        // Two null arrays count as equal, and a null array never equals a present one, even an
        // empty one.
        if (imageData != null) {
            if (other.imageData == null) return false
            if (!imageData.contentEquals(other.imageData)) return false
        } else if (other.imageData != null) return false
        if (description != other.description) return false
        if (createdAt != other.createdAt) return false
        if (imagePath != other.imagePath) return false
        if (sourceType != other.sourceType) return false
        if (clothingTransformsJson != other.clothingTransformsJson) return false
        if (weatherDescription != other.weatherDescription) return false

        return true
    }

    /**
     * Mixes the same fields that equals compares, in the same order, with the usual multiplier of
     * 31. Nullable fields add 0 when null. Using contentHashCode means two entities holding
     * separate but identical byte arrays get equal hashes, as equals requires.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + date.hashCode()
        result = 31 * result + (imageData?.contentHashCode() ?: 0)
        result = 31 * result + description.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + (imagePath?.hashCode() ?: 0)
        result = 31 * result + sourceType.hashCode()
        result = 31 * result + clothingTransformsJson.hashCode()
        result = 31 * result + (weatherDescription?.hashCode() ?: 0)
        return result
    }
}
