/*
 * Reads and writes the detail image rows that belong to a clothing item, keyed by clothingId and
 * ordered by sortOrder. The Flow query re-emits whenever the table changes, while the suspend
 * variant returns one snapshot. getMaxSortOrder gives the highest order so far, which a caller can
 * build on when appending, and updateSortOrder and getById act on a single row by image id.
 */
package com.valrera.looklog.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valrera.looklog.data.entities.ClothingDetailImageEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface ClothingDetailImageDao {
    /**
     * Rows with equal sortOrder have no fixed order relative to each other.
     */
    @Query("SELECT * FROM clothing_detail_images WHERE clothingId = :clothingId ORDER BY sortOrder ASC")
    fun getImagesForClothing(clothingId: UUID): Flow<List<ClothingDetailImageEntity>>

    @Query("SELECT * FROM clothing_detail_images WHERE clothingId = :clothingId ORDER BY sortOrder ASC")
    suspend fun getImagesForClothingOnce(clothingId: UUID): List<ClothingDetailImageEntity>

    /**
     * With REPLACE, an image whose key already exists has its old row removed and this one written
     * in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertImage(image: ClothingDetailImageEntity)

    @Delete
    suspend fun deleteImage(image: ClothingDetailImageEntity)

    /**
     * Removes every detail image of one clothing item in a single statement, and does nothing if
     * it has none.
     */
    @Query("DELETE FROM clothing_detail_images WHERE clothingId = :clothingId")
    suspend fun deleteByClothingId(clothingId: UUID)

    /**
     * MAX over zero rows is NULL, so an item with no images gives null. Orders 0, 1, 2 give 2.
     */
    @Query("SELECT MAX(sortOrder) FROM clothing_detail_images WHERE clothingId = :clothingId")
    suspend fun getMaxSortOrder(clothingId: UUID): Int?

    @Query("UPDATE clothing_detail_images SET sortOrder = :sortOrder WHERE id = :imageId")
    suspend fun updateSortOrder(imageId: UUID, sortOrder: Int)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM clothing_detail_images WHERE id = :imageId")
    suspend fun getById(imageId: UUID): ClothingDetailImageEntity?
}
