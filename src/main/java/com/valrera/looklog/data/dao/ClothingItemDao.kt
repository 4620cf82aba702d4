/*
 * Data access for the clothing_items table. It offers an observed list of all items, whole-entity
 * insert, update and delete, and delete by id. It also lists, renames and counts categories, which
 * are plain text on each row. A rename is therefore one UPDATE over every item holding the old
 * text.
 */
package com.valrera.looklog.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valrera.looklog.data.entities.ClothingItemEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface ClothingItemDao {
    /**
     * The newest item by dateAdded comes first, and the list re-emits whenever clothing_items
     * changes.
     */
    @Query("SELECT * FROM clothing_items ORDER BY dateAdded DESC")
    fun getAllClothingItems(): Flow<List<ClothingItemEntity>>

    @Query("SELECT * FROM clothing_items WHERE id = :id")
    suspend fun getClothingItemById(id: UUID): ClothingItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClothingItem(clothingItem: ClothingItemEntity)

    @Update
    suspend fun updateClothingItem(clothingItem: ClothingItemEntity)

    @Delete
    suspend fun deleteClothingItem(clothingItem: ClothingItemEntity)

    @Query("DELETE FROM clothing_items WHERE id = :id")
    suspend fun deleteClothingItemById(id: UUID)

    /**
     * Null and empty categories are skipped, and each remaining value appears once, in
     * alphabetical order. For example, "Top", "", "Top" and "Coat" give ["Coat", "Top"].
     */
    @Query("SELECT DISTINCT category FROM clothing_items WHERE category IS NOT NULL AND category != '' ORDER BY category ASC")
    fun getAllCategories(): Flow<List<String>>
    
    /**
     * If newCategory already exists on other items, the two groups merge and can no longer be told
     * apart.
     */
    @Query("UPDATE clothing_items SET category = :newCategory WHERE category = :oldCategory")
    suspend fun updateCategory(oldCategory: String, newCategory: String)
    
    /**
     * Both NULL and an empty string count as having no image path.
     */
    @Query("SELECT COUNT(*) FROM clothing_items WHERE imagePath IS NULL OR imagePath = ''")
    suspend fun getItemsWithoutImagePathCount(): Int
    
    @Query("SELECT COUNT(*) FROM clothing_items")
    suspend fun getClothingItemCount(): Int
    
    /**
     * Uses exact equality, so items with a NULL category are never counted.
     */
    @Query("SELECT COUNT(*) FROM clothing_items WHERE category = :category")
    suspend fun getCountByCategory(category: String): Int
}
