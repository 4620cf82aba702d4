package com.valrera.looklog.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valrera.looklog.data.entities.TagGroupEntity
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * 标签分组数据访问对象
 */
@Dao
interface TagGroupDao {
    
    /**
     * 插入分组
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTagGroup(tagGroup: TagGroupEntity)
    
    /**
     * 批量插入分组
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTagGroups(tagGroups: List<TagGroupEntity>)
    
    /**
     * 更新分组
     */
    @Update
    suspend fun updateTagGroup(tagGroup: TagGroupEntity)
    
    /**
     * 批量更新分组
     */
    @Update
    suspend fun updateTagGroups(tagGroups: List<TagGroupEntity>)
    
    /**
     * 删除分组
     */
    @Delete
    suspend fun deleteTagGroup(tagGroup: TagGroupEntity)
    
    /**
     * 根据 ID 删除分组
     */
    @Query("DELETE FROM tag_groups WHERE id = :id")
    suspend fun deleteTagGroupById(id: UUID)
    
    /**
     * 根据 ID 获取分组
     */
    @Query("SELECT * FROM tag_groups WHERE id = :id")
    suspend fun getTagGroupById(id: UUID): TagGroupEntity?
    
    /**
     * 根据名称获取分组（用于检查重复）
     */
    @Query("SELECT * FROM tag_groups WHERE name = :name LIMIT 1")
    suspend fun getTagGroupByName(name: String): TagGroupEntity?
    
    /**
     * 根据名称检查分组是否存在（用于检查重复）
     */
    @Query("SELECT COUNT(*) FROM tag_groups WHERE name = :name")
    suspend fun countByName(name: String): Int
    
    /**
     * 获取所有分组，按 order 字段升序排列
     * 排序规则：order → createdAt
     */
    @Query("SELECT * FROM tag_groups ORDER BY `order` ASC, createdAt ASC")
    fun getAllTagGroups(): Flow<List<TagGroupEntity>>
}
