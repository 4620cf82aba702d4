/*
 * Reads and writes timeline image rows. Queries that return lists come back as Flows that re-emit
 * whenever timeline_images changes. Lookups and writes of a single row are suspend calls that run
 * once.
 */
package com.valrera.looklog.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valrera.looklog.data.entities.TimelineImageEntity
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate
import java.util.UUID

@Dao
interface TimelineImageDao {
    /**
     * Newest date first; the date-range query below sorts oldest first instead.
     */
    @Query("SELECT * FROM timeline_images ORDER BY date DESC")
    fun getAllTimelineImages(): Flow<List<TimelineImageEntity>>
    
    @Query("SELECT * FROM timeline_images WHERE id = :id")
    suspend fun getTimelineImageById(id: UUID): TimelineImageEntity?
    
    @Query("SELECT * FROM timeline_images WHERE date = :date")
    suspend fun getTimelineImageByDate(date: LocalDate): TimelineImageEntity?
    
    @Query("SELECT * FROM timeline_images WHERE date BETWEEN :startDate AND :endDate ORDER BY date ASC")
    fun getTimelineImagesForDateRange(startDate: LocalDate, endDate: LocalDate): Flow<List<TimelineImageEntity>>
    
    /**
     * With REPLACE, a row that has the same primary key is deleted and this one is inserted, so
     * the call also works as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTimelineImage(timelineImage: TimelineImageEntity)
    
    /**
     * The row is matched by primary key; an entity whose id is not already stored changes nothing.
     */
    @Update
    suspend fun updateTimelineImage(timelineImage: TimelineImageEntity)
    
    /**
     * Deleting an id that is not present is a no-op.
     */
    @Query("DELETE FROM timeline_images WHERE id = :id")
    suspend fun deleteTimelineImageById(id: UUID)

    /**
     * Finds rows whose imagePath is null or empty but that still hold imageData.
     */
    @Query("SELECT * FROM timeline_images WHERE ((imagePath IS NULL OR imagePath = '') AND imageData IS NOT NULL)")
    suspend fun getImagesMissingPathWithData(): List<TimelineImageEntity>
}
