/*
 * Maps clothing rows to the domain clothing model and back, storing pictures as files and tags in
 * a separate relation table. Reads combine the item and relation streams, then fetch each item's
 * tag ids per emission. Writes pass through toEntity, which saves a compressed picture file
 * whenever imageData is set and stores that file's path in place of the bitmap. When adding, the
 * item row is inserted before its tag relations.
 */
package com.valrera.looklog.data.repository

import android.content.Context
import com.valrera.looklog.data.dao.ClothingItemDao
import com.valrera.looklog.data.dao.ClothingTagRelationDao
import com.valrera.looklog.data.entities.ClothingItemEntity
import com.valrera.looklog.data.entities.ClothingTagRelation
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.utils.ImageFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.util.UUID

class ClothingRepository(
    private val clothingItemDao: ClothingItemDao,
    private val clothingTagRelationDao: ClothingTagRelationDao,
    private val context: Context
) {
    private val imageFileManager = ImageFileManager(context)

    /**
     * Each emission issues one tag-id query per item, so a list of N items costs N extra lookups.
     */
    val allClothingItems: Flow<List<ClothingItem>> =
        // Combined with the relations so an item's tags are read again after its tag links change.
        clothingItemDao.getAllClothingItems().combine(clothingTagRelationDao.getAllRelationsFlow()) { entities, _ -> entities }.map { entities ->
            entities.map { entity ->
                val tagIds = clothingTagRelationDao.getTagIdsForClothing(entity.id)
                entity.toClothingItem(tagIds)
            }
        }

    val allCategories: Flow<List<String>> = clothingItemDao.getAllCategories()

    /**
     * Returns null without querying tags when no row has this id.
     */
    suspend fun getClothingItemById(id: UUID): ClothingItem? {
        val entity = clothingItemDao.getClothingItemById(id)
        return entity?.let {
            val tagIds = clothingTagRelationDao.getTagIdsForClothing(id)
            it.toClothingItem(tagIds)
        }
    }

    /**
     * Because toEntity runs first, a set imageData is written to disk before the row is inserted.
     */
    suspend fun insertClothingItem(clothingItem: ClothingItem) {
        clothingItemDao.insertClothingItem(clothingItem.toEntity())
    }

    /**
     * An update carrying imageData deletes the old picture file and saves a new one before the row
     * is updated.
     */
    suspend fun updateClothingItem(clothingItem: ClothingItem) {
        clothingItemDao.updateClothingItem(clothingItem.toEntity())
    }

    // 异步版本：在 IO 线程保存图片（含缩略图）并插入衣物及其标签关系
    suspend fun addClothingItemAsync(item: ClothingItem) = withContext(Dispatchers.IO) {
        // Relations are inserted only after the item row exists; an empty tag set yields an empty
        // relation list.
        insertClothingItem(item)
        clothingTagRelationDao.insertRelations(item.tags.map { ClothingTagRelation(item.id, it) })
    }

    suspend fun deleteClothingItemById(id: UUID) = clothingItemDao.deleteClothingItemById(id)

    suspend fun updateCategoryAsync(oldCategory: String, newCategory: String) = clothingItemDao.updateCategory(oldCategory, newCategory)

    /**
     * The picture file is removed before the row; with a null imagePath only the row is deleted.
     */
    suspend fun deleteClothingItem(clothingItem: ClothingItem) {
        // 删除关联的图片文件
        clothingItem.imagePath?.let { imageFileManager.deleteImage(it) }
        clothingItemDao.deleteClothingItemById(clothingItem.id)
    }

    // 映射函数
    private fun ClothingItemEntity.toClothingItem(tagIds: List<UUID> = emptyList()): ClothingItem {
        return ClothingItem(
            id = id,
            category = category,
            price = price,
            wearCount = wearCount,
            imageData = null, // UI层根据需要加载图片
            imagePath = imagePath,
            dateAdded = dateAdded,
            isInSeason = isInSeason,
            purchaseDate = purchaseDate,
            tags = tagIds.toMutableSet(), // 转换为 MutableSet
            seasons = seasons, // 从实体获取季节信息
            note = note // 从实体获取备注信息
        )
    }

    /**
     * With imageData null the existing imagePath is kept unchanged; otherwise the path comes from
     * the newly saved file.
     */
    private fun ClothingItem.toEntity(): ClothingItemEntity {
        // 保存图片到文件系统
        val finalImagePath = if (imageData != null) {
            // 删除旧图片（如果存在）
            imagePath?.let { imageFileManager.deleteImage(it) }

            // 压缩并保存新图片
            val compressedBitmap = compressBitmap(imageData)
            // The item's id string is passed as the file name, so each item has one picture name.
            imageFileManager.saveImage(compressedBitmap, id.toString())
        } else {
            imagePath
        }

        return ClothingItemEntity(
            id = id,
            category = category,
            price = price,
            wearCount = wearCount,
            imagePath = finalImagePath,
            dateAdded = dateAdded,
            isInSeason = isInSeason,
            purchaseDate = purchaseDate,
            seasons = seasons, // 保存季节信息到实体
            note = note // 保存备注信息到实体
        )
    }

    /**
     * 压缩Bitmap图片
     * @param bitmap 原始图片
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @return 压缩后的图片
     */
    private fun compressBitmap(bitmap: android.graphics.Bitmap, maxWidth: Int = 800, maxHeight: Int = 800): android.graphics.Bitmap {
        // Transparency decides both the small-image shortcut and the output format below.
        val hasTransparency = bitmap.hasAlpha()

        // Images within bounds are not scaled; opaque ones are still re-encoded as JPEG, while
        // transparent ones are returned as the same object.
        if (bitmap.width <= maxWidth && bitmap.height <= maxHeight) {
            if (!hasTransparency) {
                // 不透明图片，仍然执行质量压缩
                val outputStream = java.io.ByteArrayOutputStream()
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, outputStream)
                val compressedBytes = outputStream.toByteArray()
                return android.graphics.BitmapFactory.decodeByteArray(compressedBytes, 0, compressedBytes.size)
            }
            return bitmap
        }

        // 计算缩放比例
        val widthRatio = maxWidth.toFloat() / bitmap.width
        val heightRatio = maxHeight.toFloat() / bitmap.height
        // The smaller ratio keeps the aspect ratio, e.g. 1600x1200 gives 0.5 and 0.667, so ratio
        // 0.5 and a result of 800x600.
        val ratio = minOf(widthRatio, heightRatio)

        // 创建缩放后的bitmap
        val matrix = android.graphics.Matrix()
        matrix.postScale(ratio, ratio)

        // The final true enables filtering while scaling for smoother downsampling.
        val scaledBitmap = android.graphics.Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
        )

        // 压缩为字节数组
        val outputStream = java.io.ByteArrayOutputStream()
        // PNG keeps the alpha channel that JPEG cannot store.
        if (hasTransparency) {
            // 有透明通道，使用PNG格式
            scaledBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream)
        } else {
            // 无透明通道，使用JPEG格式
            scaledBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, outputStream)
        }

        val compressedBytes = outputStream.toByteArray()
        // Decoding the encoded bytes returns a bitmap that already carries the lossy JPEG result.
        return android.graphics.BitmapFactory.decodeByteArray(compressedBytes, 0, compressedBytes.size)
    }

    /**
     * 异步加载图片
     * @param imagePath 图片路径
     * @return 图片Bitmap
     */
    suspend fun loadImageAsync(imagePath: String?): android.graphics.Bitmap? {
        // A null path returns null at once without switching to the IO dispatcher.
        return if (imagePath != null) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                imageFileManager.loadImage(imagePath)
            }
        } else {
            null
        }
    }
}
