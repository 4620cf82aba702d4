/*
 * Data access for the outfits table, which mirrors the clothing item queries. It offers an
 * observed list with the newest by dateCreated first, and whole-entity insert, update and delete.
 * It also deletes by id, and lists, renames and counts categories stored as text on each outfit.
 */
package com.valrera.looklog.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valrera.looklog.data.entities.OutfitEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

@Dao
interface OutfitDao {
    /**
     * Re-emits the full list whenever the outfits table changes.
     */
    @Query("SELECT * FROM outfits ORDER BY dateCreated DESC")
    fun getAllOutfits(): Flow<List<OutfitEntity>>

    @Query("SELECT * FROM outfits WHERE id = :id")
    suspend fun getOutfitById(id: UUID): OutfitEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOutfit(outfit: OutfitEntity)

    /**
     * Matches by primary key, so an outfit that was never inserted is left unchanged.
     */
    @Update
    suspend fun updateOutfit(outfit: OutfitEntity)

    @Delete
    suspend fun deleteOutfit(outfit: OutfitEntity)

    @Query("DELETE FROM outfits WHERE id = :id")
    suspend fun deleteOutfitById(id: UUID)

    /**
     * Lists each non-null, non-empty category once, in ascending order.
     */
    @Query("SELECT DISTINCT category FROM outfits WHERE category IS NOT NULL AND category != '' ORDER BY category ASC")
    fun getAllCategories(): Flow<List<String>>
    
    /**
     * Renames by exact text match, and merges into newCategory if outfits already use it.
     */
    @Query("UPDATE outfits SET category = :newCategory WHERE category = :oldCategory")
    suspend fun updateCategory(oldCategory: String, newCategory: String)
    
    @Query("SELECT COUNT(*) FROM outfits")
    suspend fun getOutfitCount(): Int
    
    /**
     * Counts exact matches only, so outfits with a NULL category are never counted.
     */
    @Query("SELECT COUNT(*) FROM outfits WHERE category = :category")
    suspend fun getCountByCategory(category: String): Int
}
