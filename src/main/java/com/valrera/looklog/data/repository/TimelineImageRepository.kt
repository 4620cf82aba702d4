/*
 * Bridges Room rows and the in-memory TimelineImage model, keeping picture pixels in files on disk
 * while the database keeps only a path. Reads go through toTimelineImage, which loads a Bitmap
 * from the path, or failing that from the older BLOB column, and parses the source enum and the
 * transform JSON. Writes go through toEntity, which saves any attached Bitmap to a newly named
 * file and always clears the BLOB column. Update and delete also remove image files that a row no
 * longer points to.
 */
package com.valrera.looklog.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.valrera.looklog.data.converters.Converters
import com.valrera.looklog.data.dao.TimelineImageDao
import com.valrera.looklog.data.entities.TimelineImageEntity
import com.valrera.looklog.model.ClothingTransform
import com.valrera.looklog.utils.ImageStorageUtil
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context is held only to pass to ImageStorageUtil.saveBitmapToFile when new image files are
 * written.
 */
class TimelineImageRepository(
    private val timelineImageDao: TimelineImageDao,
    private val context: Context
) {

    // 数据模型，用于在业务逻辑层传递和使用
    data class TimelineImage(
        val id: UUID = UUID.randomUUID(),
        val date: LocalDate,
        // imageData 不直接存储在数据库，只在UI层或处理时使用
        @Deprecated("Use imagePath and load bitmap on demand. This field is for transitional purposes.")
        val imageData: Bitmap?,
        val description: String,
        val imagePath: String? = null, // 数据库实际存储的是这个
        val sourceType: TimelineImageSourceType = TimelineImageSourceType.GALLERY,
        val clothingTransforms: List<ClothingTransform> = emptyList(),
        val weatherDescription: String? = null
    )
    
    /**
     * Stored in the entity by name(); a stored string that matches no constant reads back as
     * GALLERY.
     */
    enum class TimelineImageSourceType { GALLERY, CAMERA, CLOSET, FITTING_ROOM }

    /**
     * Each DAO emission is mapped row by row through toTimelineImage, so every emitted list loads
     * a bitmap for every row.
     */
    val allTimelineImages: Flow<List<TimelineImage>> =
        timelineImageDao.getAllTimelineImages().map { entities ->
            entities.map { toTimelineImage(it) }
        }

    /**
     * Returns null when the DAO finds no row for that date.
     */
    suspend fun getTimelineImageByDate(date: LocalDate): TimelineImage? {
        return timelineImageDao.getTimelineImageByDate(date)?.let { toTimelineImage(it) }
    }
    
    suspend fun getTimelineImageById(uuid: UUID): TimelineImage? {
        return timelineImageDao.getTimelineImageById(uuid)?.let { toTimelineImage(it) }
    }

    /**
     * Any attached Bitmap is written to a new file inside toEntity before the row is inserted.
     */
    suspend fun insertTimelineImage(timelineImage: TimelineImage) {
        timelineImageDao.insertTimelineImage(toEntity(timelineImage))
    }

    /**
     * The stored row is read first so that its file path can either be kept or be cleaned up,
     * depending on what the new model carries.
     */
    suspend fun updateTimelineImage(timelineImage: TimelineImage) {
        val oldEntity = timelineImageDao.getTimelineImageById(timelineImage.id)
        val newEntity = toEntity(timelineImage)
        
        // 如果新保存的图片数据为空但旧的存在路径，则保留旧路径
        if (newEntity.imagePath == null && newEntity.imageData == null && oldEntity?.imagePath != null) {
            // toEntity always sets imageData to null, so this branch runs whenever the new model
            // has neither a path nor a Bitmap that saved successfully; the stored path is copied
            // over, and the early return skips the file deletion below.
            newEntity.copy(imagePath = oldEntity.imagePath).let {
                timelineImageDao.updateTimelineImage(it)
                return
            }
        }
        
        // 如果旧图存在且路径发生变化，删除旧文件
        if (oldEntity?.imagePath != null && oldEntity.imagePath != newEntity.imagePath) {
            // Reached when the path changed. For example, a model read back from this repository
            // carries a loaded Bitmap, toEntity saves it under a fresh name, and the previous file
            // is deleted here before the row is updated.
            ImageStorageUtil.deleteImageFile(oldEntity.imagePath)
        }
        
        timelineImageDao.updateTimelineImage(newEntity)
    }

    suspend fun deleteTimelineImage(timelineImage: TimelineImage) {
        // The row is removed before the file, and the file path comes from the caller's model
        // rather than from the stored row.
        timelineImageDao.deleteTimelineImageById(timelineImage.id)
        ImageStorageUtil.deleteImageFile(timelineImage.imagePath)
    }
    
    /**
     * As with allTimelineImages, the mapping and its bitmap loads re-run on each DAO emission;
     * both bounds are passed to the DAO unchanged.
     */
    fun getTimelineImagesForDateRange(startDate: LocalDate, endDate: LocalDate): Flow<List<TimelineImage>> {
        return timelineImageDao.getTimelineImagesForDateRange(startDate, endDate).map { entities ->
            entities.map { toTimelineImage(it) }
        }
    }

    // Room 实体与业务模型的转换方法
    private fun toTimelineImage(entity: TimelineImageEntity): TimelineImage {
        // The file path takes precedence and the BLOB column is only a fallback; the path stays on
        // the model even when its file could not be loaded, and imageData is then null.
        var bitmap: Bitmap? = null
        
        // 首先尝试从文件路径加载图片
        if (entity.imagePath != null) {
            bitmap = ImageStorageUtil.loadBitmapFromFile(entity.imagePath)
            
            // 文件加载失败时，尝试从 imageData 字段加载（作为后备方案）
            if (bitmap == null) {
                Log.w("Repository", "无法从路径加载图片: ${entity.imagePath}, 尝试从 imageData (BLOB) 加载")
                if (entity.imageData != null) {
                    bitmap = Converters().toBitmap(entity.imageData)
                    Log.d("Repository", "成功从 imageData (BLOB) 加载图片 ID: ${entity.id}")
                } else {
                    Log.e("Repository", "图片路径和 imageData (BLOB) 都无法加载图片 ID: ${entity.id}")
                }
            }
        } else if (entity.imageData != null) {
            // 如果 imagePath 为空，但 imageData (BLOB) 存在，也尝试加载
            Log.d("Repository", "图片 ID: ${entity.id} 没有 imagePath, 尝试从 imageData (BLOB) 加载 (待迁移)")
            bitmap = Converters().toBitmap(entity.imageData)
        } else {
            Log.w("Repository", "图片 ID: ${entity.id} 既没有 imagePath 也没有 imageData (BLOB)")
        }
        
        // 转换 sourceType 字符串到枚举
        val sourceType = try {
            // valueOf is case-sensitive and throws on unknown names, so a stored "camera" falls
            // back to GALLERY.
            TimelineImageSourceType.valueOf(entity.sourceType)
        } catch (e: Exception) {
            TimelineImageSourceType.GALLERY // 默认值
        }
        
        // 解析 clothingTransformsJson 为 List<ClothingTransform>
        val clothingTransforms = if (entity.clothingTransformsJson.isNotEmpty()) {
            // An empty column, which serializeClothingTransforms writes for an empty list,
            // short-circuits to an empty list.
            parseClothingTransforms(entity.clothingTransformsJson)
        } else {
            emptyList()
        }

        return TimelineImage(
            id = entity.id,
            date = entity.date,
            imageData = bitmap,  // 这里可能是从 imageData BLOB 或文件路径加载的
            description = entity.description,
            imagePath = entity.imagePath,
            sourceType = sourceType,
            clothingTransforms = clothingTransforms,
            weatherDescription = entity.weatherDescription
        )
    }
    
    private fun toEntity(timelineImage: TimelineImage): TimelineImageEntity {
        // The caller's path is kept when there is no Bitmap or when saving it fails.
        var imagePathForEntity: String? = timelineImage.imagePath //默认为传入的路径

        Log.d("Repository", "toEntity - ID: ${timelineImage.id}, 当前imagePath: ${timelineImage.imagePath}, 有imageData: ${timelineImage.imageData != null}")
        
        // 如果传入的 TimelineImage 包含了新的 Bitmap 数据，则保存它
        if (timelineImage.imageData != null) {
            // A new file name is generated on every call that has a Bitmap, so converting the same
            // model twice writes two files.
            val fileName = ImageStorageUtil.generateUniqueImageFileName()
            val newPath = ImageStorageUtil.saveBitmapToFile(context, timelineImage.imageData, fileName)
            Log.d("Repository", "保存新图片 - ID: ${timelineImage.id}, 新路径: $newPath")
            
            if (newPath != null) {
                imagePathForEntity = newPath
            } else {
                Log.e("Repository", "保存图片到文件失败 for ID: ${timelineImage.id}. 图片数据将丢失。")
            }
        }
        
        val clothingTransformsJson = serializeClothingTransforms(timelineImage.clothingTransforms)

        // Because the BLOB column is always cleared here, rows written through this repository
        // depend on imagePath alone for their picture.
        return TimelineImageEntity(
            id = timelineImage.id,
            date = timelineImage.date,
            imageData = null, // Explicitly set to null
            description = timelineImage.description,
            imagePath = imagePathForEntity, // 保存文件路径
            sourceType = timelineImage.sourceType.name,
            clothingTransformsJson = clothingTransformsJson,
            weatherDescription = timelineImage.weatherDescription
        )
    }
    
    private fun serializeClothingTransforms(transforms: List<ClothingTransform>): String {
        // An empty list and any serialization error both produce an empty string, which the reader
        // treats as no transforms.
        if (transforms.isEmpty()) return ""
        return try {
            val array = JSONArray()
            transforms.forEach { transform ->
                val obj = JSONObject()
                // The UUID is stored as its string form so that parseClothingTransforms can
                // rebuild it with UUID.fromString.
                obj.put("clothingItemId", transform.clothingItemId.toString())
                obj.put("offsetX", transform.offsetX)
                obj.put("offsetY", transform.offsetY)
                obj.put("scale", transform.scale)
                obj.put("rotation", transform.rotation)
                array.put(obj)
            }
            array.toString()
        } catch (e: Exception) {
            Log.e("TimelineRepository", "序列化穿搭变换失败", e)
            ""
        }
    }
    
    private fun parseClothingTransforms(json: String): List<ClothingTransform> {
        if (json.isBlank()) return emptyList()
        return try {
            // One malformed entry, such as a missing or non-UUID clothingItemId, throws and
            // discards the whole list; missing numeric fields instead default to an offset of 0, a
            // scale of 1.0 and a rotation of 0.
            val array = JSONArray(json)
            (0 until array.length()).map { index ->
                val obj = array.getJSONObject(index)
                ClothingTransform(
                    clothingItemId = UUID.fromString(obj.getString("clothingItemId")),
                    offsetX = obj.optDouble("offsetX", 0.0).toFloat(),
                    offsetY = obj.optDouble("offsetY", 0.0).toFloat(),
                    scale = obj.optDouble("scale", 1.0).toFloat(),
                    rotation = obj.optDouble("rotation", 0.0).toFloat()
                )
            }
        } catch (e: Exception) {
            Log.e("TimelineRepository", "解析穿搭变换失败", e)
            emptyList()
        }
    }
}
