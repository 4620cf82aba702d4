package com.valrera.looklog.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagScope
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * 标签数据访问对象
 */
@Dao
interface TagDao {
    
    /**
     * 插入标签，如果标签已存在则忽略
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTag(tag: TagEntity): Long
    
    /**
     * 更新标签
     */
    @Update
    suspend fun updateTag(tag: TagEntity)
    
    /**
     * 删除标签
     */
    @Delete
    suspend fun deleteTag(tag: TagEntity)
    
    /**
     * 根据 ID 删除标签
     */
    @Query("DELETE FROM tags WHERE id = :tagId")
    suspend fun deleteTagById(tagId: UUID)
    
    /**
     * 获取所有标签（使用 Flow 以自动更新）
     * 排序规则：order → createdAt → usageCount → id
     */
    @Query("SELECT * FROM tags ORDER BY \"order\" ASC, createdAt ASC, usageCount DESC, id ASC")
    fun getAllTags(): Flow<List<TagEntity>>
    
    /**
     * 根据 ID 获取标签
     */
    @Query("SELECT * FROM tags WHERE id = :id")
    suspend fun getTagById(id: UUID): TagEntity?
    
    /**
     * 根据范围获取标签
     * 排序规则：order → createdAt → usageCount → id
     */
    @Query("SELECT * FROM tags WHERE scope = :scope ORDER BY \"order\" ASC, createdAt ASC, usageCount DESC, id ASC")
    fun getTagsByScope(scope: TagScope): Flow<List<TagEntity>>
    
    /**
     * 搜索标签
     * 匹配标签名称、英文名或拼音首字母（英文名与拼音首字母不区分大小写，使用 UPPER()）
     * 
     * @param query 搜索查询字符串
     * @return 标签列表，按 order ASC, usageCount DESC, id ASC 排序
     */
    @Query("""
        SELECT * FROM tags 
        WHERE name LIKE '%' || :query || '%'
            OR UPPER(nameEn) LIKE '%' || UPPER(:query) || '%'
            OR UPPER(nameFan) LIKE '%' || UPPER(:query) || '%'
        ORDER BY "order" ASC, usageCount DESC, id ASC
    """)
    /**
     * An empty query matches every tag. A % or _ inside the query acts as a LIKE wildcard. A NULL
     * nameEn or nameFan never matches. Unlike the other tag queries, this ordering skips
     * createdAt.
     */
    fun searchTags(query: String): Flow<List<TagEntity>>
    
    /**
     * 获取标签及其使用统计
     */
    @Query("""
        SELECT * FROM tags 
        ORDER BY usageCount DESC, id ASC
    """)
    /**
     * Ordered by most used first, with id breaking ties so that equal counts come back in a stable
     * order.
     */
    suspend fun getTagsWithUsageCount(): List<TagWithUsageCount>
    
    /**
     * 获取从未使用过的标签
     */
    @Query("SELECT * FROM tags WHERE usageCount = 0")
    suspend fun getUnusedTags(): List<TagEntity>
    
    /**
     * 批量更新标签排序（用于保存拖拽后的最终顺序）
     * 使用 @Transaction 注解确保所有更新操作在同一个事务中执行
     */
    @Transaction
    suspend fun updateTagsOrderInTransaction(tags: List<TagEntity>) {
        // All updates share one transaction, so either every new order is saved or none is. A tag
        // with no stored row is skipped.
        tags.forEach { tag ->
            updateTag(tag)
        }
    }
    
    /**
     * 根据分类 ID 获取标签列表（按使用频率降序）
     * categoryId 不参与 SQL 过滤，返回全部标签
     * 使用 Flow 使返回的标签列表能够响应变化
     */
    @Query("SELECT * FROM tags ORDER BY usageCount DESC, id ASC")
    fun getTagsByCategory(): Flow<List<TagEntity>>
    
    /**
     * 根据名称和范围查找标签（用于检查重复）
     */
    @Query("""
        SELECT * FROM tags 
        WHERE name = :name AND scope = :scope 
        LIMIT 1
    """)
    /**
     * The name comparison uses = and is case-sensitive. If several tags share a name within a
     * scope, LIMIT 1 returns just one of them.
     */
    suspend fun getTagByNameAndScope(name: String, scope: TagScope): TagEntity?
    
    /**
     * 根据分组 ID 获取标签列表（用于检查分组删除前是否有标签）
     */
    @Query("SELECT * FROM tags WHERE groupId = :groupId")
    suspend fun getTagsByGroupId(groupId: UUID): List<TagEntity>
    
    /**
     * 获取未分组的标签列表（用于移动到未分组）
     * 注意：tags 表使用 "order" 作为列名，因为 order 是 SQL 关键字
     */
    @Query("SELECT * FROM tags WHERE groupId IS NULL ORDER BY \"order\" ASC")
    suspend fun getUngroupedTags(): List<TagEntity>
}
