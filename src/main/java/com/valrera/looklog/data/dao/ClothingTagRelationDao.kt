/*
 * Maintains the join rows that link clothing items to tags. Inserts use IGNORE, so a row that
 * conflicts on a key is skipped silently and the existing one kept. Deletes can target one side of
 * the pair or both. Reads return relations, tag ids, joined TagEntity rows, or clothing ids
 * filtered by a set of tags. The Flow queries re-emit when the tables they read change, while the
 * suspend ones return one snapshot. getTagUsageCount counts relation rows on the fly rather than
 * reading the usageCount column of tags.
 */
package com.valrera.looklog.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valrera.looklog.data.entities.ClothingTagRelation
import com.valrera.looklog.data.entities.TagEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * 衣物标签关联数据访问对象
 */
@Dao
interface ClothingTagRelationDao {
    
    /**
     * 插入标签关联
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRelation(relation: ClothingTagRelation)
    
    /**
     * 批量插入标签关联
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRelations(relations: List<ClothingTagRelation>)
    
    /**
     * 删除标签关联
     */
    @Delete
    suspend fun deleteRelation(relation: ClothingTagRelation)
    
    /**
     * 所有标签关联（任一关联变化时重新发出，供衣物列表刷新标签）
     */
    @Query("SELECT * FROM clothing_tag_relations")
    fun getAllRelationsFlow(): Flow<List<ClothingTagRelation>>

    /**
     * 删除衣物的所有标签关联
     */
    @Query("DELETE FROM clothing_tag_relations WHERE clothingId = :clothingId")
    suspend fun deleteAllTagsForClothing(clothingId: UUID)
    
    /**
     * 删除标签的所有衣物关联
     */
    @Query("DELETE FROM clothing_tag_relations WHERE tagId = :tagId")
    suspend fun deleteAllClothingForTag(tagId: UUID)
    
    /**
     * 删除特定的标签关联
     */
    @Query("DELETE FROM clothing_tag_relations WHERE clothingId = :clothingId AND tagId = :tagId")
    suspend fun deleteSpecificRelation(clothingId: UUID, tagId: UUID)
    
    /**
     * 获取衣物的所有标签关联
     */
    @Query("SELECT * FROM clothing_tag_relations WHERE clothingId = :clothingId")
    suspend fun getTagRelationsForClothing(clothingId: UUID): List<ClothingTagRelation>
    
    /**
     * 获取标签的所有衣物关联
     */
    @Query("SELECT * FROM clothing_tag_relations WHERE tagId = :tagId")
    suspend fun getClothingRelationsForTag(tagId: UUID): List<ClothingTagRelation>
    
    /**
     * 获取衣物的所有标签 ID
     */
    @Query("SELECT tagId FROM clothing_tag_relations WHERE clothingId = :clothingId")
    suspend fun getTagIdsForClothing(clothingId: UUID): List<UUID>
    
    /**
     * 获取衣物的所有标签实体（Flow 版本）
     * 排序规则：order → createdAt → usageCount → id
     */
    @Query("""
        SELECT t.* FROM tags t
        INNER JOIN clothing_tag_relations ctr ON t.id = ctr.tagId
        WHERE ctr.clothingId = :clothingId 
        ORDER BY t."order" ASC, t.createdAt ASC, t.usageCount DESC, t.id ASC
    """)
    /**
     * The join re-emits when either tags or clothing_tag_relations changes. "order" is quoted
     * because it is an SQL keyword. usageCount sorts high to low, and the final id key makes the
     * order fully determined.
     */
    fun getTagsForClothingFlow(clothingId: UUID): Flow<List<TagEntity>>
    
    /**
     * 获取衣物的所有标签实体（普通版本）
     * 排序规则：order → createdAt → usageCount → id
     */
    @Query("""
        SELECT t.* FROM tags t
        INNER JOIN clothing_tag_relations ctr ON t.id = ctr.tagId
        WHERE ctr.clothingId = :clothingId 
        ORDER BY t."order" ASC, t.createdAt ASC, t.usageCount DESC, t.id ASC
    """)
    /**
     * Keep this ORDER BY identical to the Flow version so one-shot and observed lists agree.
     */
    suspend fun getTagsForClothing(clothingId: UUID): List<TagEntity>
    
    /**
     * 获取包含指定标签中任意一个的所有衣物 ID（OR 操作）
     */
    @Query("""
        SELECT DISTINCT clothingId FROM clothing_tag_relations 
        WHERE tagId IN (:tagIds)
    """)
    /**
     * DISTINCT lists an item once even when it carries several of the given tags. An item tagged A
     * and B, queried with [A, B], appears once.
     */
    suspend fun getClothingIdsByAnyTag(tagIds: List<UUID>): List<UUID>
    
    /**
     * 获取包含指定标签中所有标签的所有衣物 ID（AND 操作）
     */
    @Query("""
        SELECT clothingId FROM clothing_tag_relations 
        WHERE tagId IN (:tagIds)
        GROUP BY clothingId 
        HAVING COUNT(DISTINCT tagId) = :tagCount
    """)
    /**
     * Groups matches per item and keeps those with tagCount distinct tags from tagIds. tagCount
     * must equal the number of distinct ids passed. [A, B] with 2 returns items carrying both, but
     * [A, A, B] with 3 matches nothing.
     */
    suspend fun getClothingIdsByAllTags(tagIds: List<UUID>, tagCount: Int): List<UUID>
    
    /**
     * 检查衣物是否包含特定标签
     */
    @Query("SELECT EXISTS(SELECT 1 FROM clothing_tag_relations WHERE clothingId = :clothingId AND tagId = :tagId)")
    suspend fun hasTag(clothingId: UUID, tagId: UUID): Boolean
    
    /**
     * 获取标签的使用统计
     */
    @Query("SELECT COUNT(*) FROM clothing_tag_relations WHERE tagId = :tagId")
    suspend fun getTagUsageCount(tagId: UUID): Int
}
