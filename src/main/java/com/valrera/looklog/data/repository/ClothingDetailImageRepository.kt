/*
 * Stores each clothing item's detail photos twice over: a bitmap file written through
 * ImageFileManager and a DAO row holding its path and sort order. Adding saves the file first,
 * then inserts a row ordered after the current highest; deleting removes both row and file. Reads
 * return a Flow mapping each emitted entity list to models.
 */
package com.valrera.looklog.data.repository

import android.content.Context
import android.graphics.Bitmap
import com.valrera.looklog.data.dao.ClothingDetailImageDao
import com.valrera.looklog.data.entities.ClothingDetailImageEntity
import com.valrera.looklog.model.ClothingDetailImage
import com.valrera.looklog.utils.ImageFileManager
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ClothingDetailImageRepository(
    private val dao: ClothingDetailImageDao,
    context: Context
) {
    private val imageFileManager = ImageFileManager(context)

    fun getImagesForClothing(clothingId: UUID): Flow<List<ClothingDetailImage>> =
        dao.getImagesForClothing(clothingId).map { entities ->
            entities.map { it.toModel() }
        }

    suspend fun addImage(clothingId: UUID, bitmap: Bitmap): ClothingDetailImage? {
        val filename = "${clothingId}_${UUID.randomUUID()}"
        // If the file cannot be saved, null is returned and no row is written.
        val imagePath = imageFileManager.saveImage(bitmap, filename) ?: return null
        // With no existing images the max is null, so the first image gets order 0; with max 3 the
        // next gets 4.
        val maxOrder = dao.getMaxSortOrder(clothingId) ?: -1
        val entity = ClothingDetailImageEntity(
            id = UUID.randomUUID(),
            clothingId = clothingId,
            imagePath = imagePath,
            sortOrder = maxOrder + 1,
            createdAt = Date()
        )
        dao.insertImage(entity)
        return entity.toModel()
    }

    suspend fun deleteImage(imageId: UUID) {
        val entity = dao.getById(imageId) ?: return
        dao.deleteImage(entity)
        imageFileManager.deleteImage(entity.imagePath)
    }

    suspend fun deleteAllForClothing(clothingId: UUID) {
        // Rows are read before deletion because their paths are needed to remove the files.
        val images = dao.getImagesForClothingOnce(clothingId)
        images.forEach { imageFileManager.deleteImage(it.imagePath) }
        dao.deleteByClothingId(clothingId)
    }

    suspend fun updateOrder(clothingId: UUID, orderedIds: List<UUID>) {
        // Each image's order becomes its list position, so the third id gets 2; ids left out keep
        // their old order.
        orderedIds.forEachIndexed { index, imageId ->
            dao.updateSortOrder(imageId, index)
        }
    }

    private fun ClothingDetailImageEntity.toModel() = ClothingDetailImage(
        id = id,
        clothingId = clothingId,
        imagePath = imagePath,
        sortOrder = sortOrder,
        createdAt = createdAt
    )
}
