package com.valrera.looklog.data.converters

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.room.TypeConverter
import com.valrera.looklog.data.entities.TagScope
import com.valrera.looklog.model.Season
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.UUID

/**
 * 用于将复杂类型转换为基本类型以供 SQLite 使用
 */
class Converters {
    
    // ========== UUID 转换 ==========
    
    /**
     * 将 UUID 转换为字符串（数据库存储）
     * @return UUID 字符串，如果 uuid 为 null 则返回 null
     */
    @TypeConverter
    fun fromUUID(uuid: UUID?): String? {
        return uuid?.toString()
    }
    
    /**
     * 将字符串转换为 UUID（从数据库读取）
     * @param uuidString UUID 字符串，可能为 null 或空字符串
     * @return UUID 对象，如果字符串为 null 或空则返回 null
     */
    @TypeConverter
    fun toUUID(uuidString: String?): UUID? {
        // An empty string is read as null, the same as SQL NULL. Any other text that is not a
        // valid UUID makes UUID.fromString throw IllegalArgumentException, which aborts the whole
        // query.
        return if (uuidString.isNullOrEmpty()) null else UUID.fromString(uuidString)
    }
    
    // ========== Date 转换 ==========
    
    /**
     * 将 Long 时间戳转换为 Date（从数据库读取）
     * @param value Long 时间戳（毫秒），可能为 null
     * @return Date 对象，如果 value 为 null 则返回 null
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
    
    /**
     * 将 Date 转换为 Long 时间戳（数据库存储）
     * @param date Date 对象，可能为 null
     * @return Long 时间戳（毫秒），如果 date 为 null 则返回 null
     */
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
    
    // ========== Bitmap 转换 ==========
    
    /**
     * 将 Bitmap 转换为 ByteArray（数据库存储）
     * @param bitmap Bitmap 图像，可能为 null
     * @return PNG 格式的 ByteArray，如果 bitmap 为 null 则返回 null
     */
    @TypeConverter
    fun fromBitmap(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        return ByteArrayOutputStream().apply {
            // PNG is lossless, so the quality value 100 has no effect. The stored blob is the full
            // uncompressed-quality image and can be large.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, this)
        }.toByteArray()
    }
    
    /**
     * 将 ByteArray 转换为 Bitmap（从数据库读取）
     * @param byteArray PNG 格式的 ByteArray，可能为 null
     * @return Bitmap 图像，如果 byteArray 为 null 则返回 null
     */
    @TypeConverter
    fun toBitmap(byteArray: ByteArray?): Bitmap? {
        // BitmapFactory returns null for bytes it cannot decode, so a non-null blob can still come
        // back as a null Bitmap.
        return byteArray?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    
    // ========== Season Set 转换 ==========
    
    /**
     * 将 Season 集合转换为逗号分隔的字符串（数据库存储）
     * @param seasons Season 枚举集合
     * @return 逗号分隔的字符串，例如 "SPRING,SUMMER"
     */
    @TypeConverter
    fun fromSeasonSet(seasons: Set<Season>): String {
        // An empty set is stored as "". Names are written as they are, so renaming a Season
        // constant makes existing rows unreadable.
        return seasons.joinToString(",") { it.name }
    }
    
    /**
     * 将逗号分隔的字符串转换为 Season 集合（从数据库读取）
     * @param seasonsString 逗号分隔的字符串
     * @return Season 枚举集合
     */
    @TypeConverter
    fun toSeasonSet(seasonsString: String): Set<Season> {
        // The empty check is needed because "".split(",") yields [""], and valueOf("") would
        // throw. An unknown name also throws IllegalArgumentException.
        if (seasonsString.isEmpty()) return emptySet()
        return seasonsString.split(",").map { Season.valueOf(it) }.toSet()
    }
    
    // ========== LocalDate 转换 ==========
    
    /**
     * 将 LocalDate 转换为 ISO 格式字符串（数据库存储）
     * @param date LocalDate 对象，可能为 null
     * @return ISO 格式的日期字符串（YYYY-MM-DD），如果 date 为 null 则返回 null
     */
    @TypeConverter
    fun fromLocalDate(date: LocalDate?): String? {
        return date?.format(DateTimeFormatter.ISO_LOCAL_DATE)
    }
    
    /**
     * 将 ISO 格式字符串转换为 LocalDate（从数据库读取）
     * @param dateString ISO 格式的日期字符串（YYYY-MM-DD），可能为 null
     * @return LocalDate 对象，如果 dateString 为 null 则返回 null
     */
    @TypeConverter
    fun toLocalDate(dateString: String?): LocalDate? {
        // Text that is not in yyyy-MM-dd form makes LocalDate.parse throw DateTimeParseException.
        return dateString?.let { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }
    }
    
    // ========== UUID List 转换 ==========
    
    /**
     * 将 UUID 列表转换为逗号分隔的字符串（数据库存储）
     * @param uuidList UUID 列表
     * @return 逗号分隔的 UUID 字符串
     */
    @TypeConverter
    fun fromUUIDList(uuidList: List<UUID>): String {
        return uuidList.joinToString(",") { it.toString() }
    }
    
    /**
     * 将逗号分隔的字符串转换为 UUID 列表（从数据库读取）
     * @param uuidString 逗号分隔的 UUID 字符串
     * @return UUID 列表
     */
    @TypeConverter
    fun toUUIDList(uuidString: String): List<UUID> {
        if (uuidString.isEmpty()) return emptyList()
        // As with seasons, "" must map to an empty list before splitting. Order and duplicates are
        // kept, e.g. "a,a" gives two equal UUIDs.
        return uuidString.split(",").map { UUID.fromString(it) }
    }
    
    // ========== TagScope 转换 ==========
    
    /**
     * 将 TagScope 转换为字符串（数据库存储）
     * @param scope TagScope 枚举
     * @return 枚举名称
     */
    @TypeConverter
    fun fromTagScope(scope: TagScope): String {
        return scope.name // 返回枚举名称
    }
    
    /**
     * 将字符串转换为 TagScope（从数据库读取）
     * @param scopeString 枚举名称
     * @return TagScope 枚举
     */
    @TypeConverter
    fun toTagScope(scopeString: String): TagScope {
        // The stored value is the constant name, so renaming a TagScope constant breaks reading
        // rows already saved.
        return TagScope.valueOf(scopeString) // 按枚举名称解析
    }
    
    // ========== Set<String> 转换 ==========
    
    /**
     * 将字符串集合转换为逗号分隔的字符串（数据库存储）
     * @param stringSet 字符串集合，可能为 null
     * @return 逗号分隔的字符串，例如 "cat1,cat2,cat3"
     */
    @TypeConverter
    fun fromStringSet(stringSet: Set<String>?): String? {
        // An element that contains a comma is split into several elements on read. An empty set is
        // written as "".
        return stringSet?.joinToString(",")
    }
    
    /**
     * 将逗号分隔的字符串转换为字符串集合（从数据库读取）
     * @param stringSetString 逗号分隔的字符串
     * @return 字符串集合，如果字符串为 null 或空则返回 null
     */
    @TypeConverter
    fun toStringSet(stringSetString: String?): Set<String>? {
        // Both null and "" read back as null, so an empty set round-trips to null rather than to
        // an empty set.
        if (stringSetString.isNullOrEmpty()) return null
        return stringSetString.split(",").toSet()
    }
}
