/*
 * Keeps the many-to-many link between timeline images and clothing items and reads it from either
 * side. Inserts replace a clashing row, and the two ID lookups return Flows that re-emit whenever
 * the table changes. deleteRelation removes one pair by its two IDs, without needing the full
 * entity. getWearCountsForDateRange joins through both parent tables to total wear per item.
 */
package com.valrera.looklog.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valrera.looklog.data.entities.TimelineClothingRelation
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate
import java.util.UUID

@Dao
interface TimelineClothingRelationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(relation: TimelineClothingRelation)
    
    @Delete
    suspend fun delete(relation: TimelineClothingRelation)
    
    @Query("SELECT clothingItemId FROM timeline_clothing_relations WHERE timelineImageId = :timelineImageId")
    fun getClothingItemsForTimelineImage(timelineImageId: UUID): Flow<List<UUID>>
    
    @Query("SELECT timelineImageId FROM timeline_clothing_relations WHERE clothingItemId = :clothingItemId")
    fun getTimelineImagesForClothingItem(clothingItemId: UUID): Flow<List<UUID>>
    
    @Query("DELETE FROM timeline_clothing_relations WHERE timelineImageId = :timelineImageId AND clothingItemId = :clothingItemId")
    suspend fun deleteRelation(timelineImageId: UUID, clothingItemId: UUID)

    /**
     * Counts distinct image dates, not relation rows, so an item linked to two images on the same
     * day counts once. BETWEEN includes both endpoints, and items never linked within the range
     * are left out.
     */
    @Query(
        """
        SELECT ci.id AS clothingItemId, ci.category AS category, COUNT(DISTINCT ti.date) AS wearCount
        FROM timeline_clothing_relations r
        JOIN timeline_images ti ON ti.id = r.timelineImageId
        JOIN clothing_items ci ON ci.id = r.clothingItemId
        WHERE ti.date BETWEEN :startDate AND :endDate
        GROUP BY ci.id
        """
    )
    suspend fun getWearCountsForDateRange(startDate: java.time.LocalDate, endDate: java.time.LocalDate): List<ClothingWearCount>
}
