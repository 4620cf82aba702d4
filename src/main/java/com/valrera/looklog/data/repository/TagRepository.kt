/*
 * Manages tags, tag groups and the links between clothing and tags, on top of three DAOs. Tag and
 * tag-group writes catch exceptions and return Result, while the clothing-link methods let
 * exceptions reach the caller. Before a tag or group is created or renamed, a lookup checks that
 * the name is not already taken. Reads either pass DAO Flows and suspend queries straight through
 * or, in getTagsForCategories, filter the full tag Flow in memory. The Context is used only to
 * reach the database for the transaction in updateClothingTags.
 */
package com.valrera.looklog.data.repository

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.dao.ClothingTagRelationDao
import com.valrera.looklog.data.dao.TagDao
import com.valrera.looklog.data.dao.TagGroupDao
import com.valrera.looklog.data.dao.TagWithUsageCount
import com.valrera.looklog.data.entities.ClothingTagRelation
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagGroupEntity
import com.valrera.looklog.data.entities.TagScope
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 标签仓库
 * 负责标签和标签关联的数据操作
 */
class TagRepository(
    private val tagDao: TagDao,
    private val tagGroupDao: TagGroupDao,
    private val clothingTagRelationDao: ClothingTagRelationDao,
    private val context: Context
) {
    
    // ========== 标签基本操作 ==========
    
    /**
     * 创建标签
     */
    suspend fun createTag(tag: TagEntity): Result<TagEntity> {
        return try {
            // 检查标签是否已存在（同名且同作用域）
            val existingTag = tagDao.getTagByNameAndScope(tag.name, tag.scope)
            // A tag with the same name but a different scope is not a conflict. The lookup and the
            // following insert are separate calls, not one transaction.
            if (existingTag != null) {
                return Result.failure(Exception("标签名称已存在"))
            }
            
            tagDao.insertTag(tag)
            // Returns the object that was passed in, not a row read back from the database.
            Result.success(tag)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 更新标签
     */
    suspend fun updateTag(tag: TagEntity): Result<TagEntity> {
        return try {
            // 检查名称冲突（排除自己）
            val existingTag = tagDao.getTagByNameAndScope(tag.name, tag.scope)
            // A match with the same id is allowed so a tag can be saved under its unchanged name.
            // For example, renaming tag A to "red" fails only when a different tag B already has
            // "red" in the same scope.
            if (existingTag != null && existingTag.id != tag.id) {
                return Result.failure(Exception("标签名称已存在"))
            }
            
            // The timestamp is set here, so callers need not set it. The returned copy carries the
            // new time, while the caller's original object keeps the old one.
            val updatedTag = tag.copy(updatedAt = Date())
            tagDao.updateTag(updatedTag)
            Result.success(updatedTag)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 更新标签顺序
     */
    suspend fun updateTagsOrder(tags: List<TagEntity>): Result<Unit> {
        return try {
            // The order stored is whatever each passed entity already carries; this method does
            // not renumber the list.
            tagDao.updateTagsOrderInTransaction(tags)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 删除标签
     */
    suspend fun deleteTag(tagId: UUID): Result<Unit> {
        // Relations are deleted first so no relation row is left pointing at a tag that no longer
        // exists.
        return try {
            // 先删除所有相关的关联
            clothingTagRelationDao.deleteAllClothingForTag(tagId)
            
            // 再删除标签本身
            tagDao.deleteTagById(tagId)
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 获取标签
     */
    suspend fun getTagById(id: UUID): TagEntity? {
        return tagDao.getTagById(id)
    }
    
    /**
     * 获取所有标签
     */
    fun getAllTags(): Flow<List<TagEntity>> {
        return tagDao.getAllTags()
    }
    
    /**
     * 获取全局标签
     */
    fun getGlobalTags(): Flow<List<TagEntity>> {
        return tagDao.getTagsByScope(TagScope.GLOBAL)
    }
    
    /**
     * 获取类目标签
     */
    fun getCategoryTags(categoryId: String): Flow<List<TagEntity>> {
        return tagDao.getTagsByCategory()
    }
    
    /**
     * 获取指定类目数组可用的所有标签（用于新建/编辑衣物时展示）
     * @param categoryIds 衣物的类目ID集合
     */
    fun getTagsForCategories(categoryIds: Set<String>): Flow<List<TagEntity>> {
        // The filter runs on every emission of the full tag list, so any change to any tag re-runs
        // it.
        return getAllTags().map { tags ->
            tags.filter { tag ->
                when (tag.scope) {
                    TagScope.GLOBAL, TagScope.GROUP_SCOPED -> true // 全局标签始终显示
                    TagScope.CATEGORY -> {
                        // 类目标签：空数组表示所有类目，否则检查是否有交集
                        val tagCategoryIds = tag.categoryIds
                        // Example: a CATEGORY tag with categoryIds null or empty shows for all
                        // clothing. A tag with ["tops","shoes"] shows for clothing in {"shoes"}.
                        // With an empty categoryIds argument, only tags whose own list is null or
                        // empty pass.
                        tagCategoryIds.isNullOrEmpty() || tagCategoryIds.any { it in categoryIds }
                    }
                }
            }
        }
    }
    
    /**
     * 搜索标签
     */
    fun searchTags(query: String): Flow<List<TagEntity>> {
        return tagDao.searchTags(query)
    }
    
    // ========== 标签关联操作 ==========
    
    /**
     * 为衣物添加标签
     */
    suspend fun addTagsToClothing(clothingId: UUID, tagIds: List<UUID>) {
        // Builds one relation per id in the order given; duplicate ids are passed on as duplicate
        // relations, and insertRelations decides what happens to them.
        val relations = tagIds.map { tagId ->
            ClothingTagRelation(clothingId = clothingId, tagId = tagId)
        }
        clothingTagRelationDao.insertRelations(relations)
    }
    
    /**
     * 从衣物移除标签
     */
    suspend fun removeTagsFromClothing(clothingId: UUID, tagIds: List<UUID>) {
        // Makes one delete call per tag id, and no transaction is opened here; an empty list makes
        // no calls.
        tagIds.forEach { tagId ->
            clothingTagRelationDao.deleteSpecificRelation(clothingId, tagId)
        }
    }
    
    /**
     * 更新衣物标签（完全替换）
     */
    suspend fun updateClothingTags(clothingId: UUID, tagIds: List<UUID>) {
        try {
            Log.d("TagRepository", "updateClothingTags - 开始更新衣物 $clothingId 的标签: $tagIds")
            // One transaction: a failed insert brings the deleted relations back.
            AppDatabase.getDatabase(context).withTransaction {
                // 先删除所有现有标签关联
                clothingTagRelationDao.deleteAllTagsForClothing(clothingId)
                Log.d("TagRepository", "updateClothingTags - 已删除衣物 $clothingId 的所有标签关联")
            
                // 如果有新标签需要添加
                if (tagIds.isNotEmpty()) {
                    // Because this runs inside the transaction block, its insert joins the same
                    // transaction as the delete above.
                    addTagsToClothing(clothingId, tagIds)
                    Log.d("TagRepository", "updateClothingTags - 已为衣物 $clothingId 添加标签关联: $tagIds")
                } else {
                    Log.d("TagRepository", "updateClothingTags - 衣物 $clothingId 没有标签需要添加")
                }
            }
        } catch (e: Exception) {
            Log.e("TagRepository", "updateClothingTags - 更新失败", e)
            // The exception is rethrown after logging, so unlike the Result-returning methods,
            // callers must handle the failure.
            throw e
        }
    }
    
    /**
     * 获取衣物的所有标签
     */
    suspend fun getTagsForClothing(clothingId: UUID): List<TagEntity> {
        return clothingTagRelationDao.getTagsForClothing(clothingId)
    }
    
    /**
     * 获取衣物的所有标签（Flow）
     */
    fun getTagsForClothingFlow(clothingId: UUID): Flow<List<TagEntity>> {
        return clothingTagRelationDao.getTagsForClothingFlow(clothingId)
    }
    
    /**
     * 根据标签查找衣物
     * @param tagIds 标签ID列表
     * @param matchAll 是否需要匹配所有标签（true=AND，false=OR）
     */
    suspend fun getClothingIdsByTags(tagIds: List<UUID>, matchAll: Boolean = false): List<UUID> {
        // Example: tagIds [a, b] with matchAll true asks for clothing linked to both tags, with a
        // required count of 2. An empty list with matchAll true goes to the any-tag query instead.
        return if (matchAll && tagIds.isNotEmpty()) {
            // AND操作：必须包含所有指定标签
            clothingTagRelationDao.getClothingIdsByAllTags(tagIds, tagIds.size)
        } else {
            // OR操作：包含任意一个标签即可
            clothingTagRelationDao.getClothingIdsByAnyTag(tagIds)
        }
    }
    
    /**
     * 检查衣物是否有指定标签
     */
    suspend fun hasTag(clothingId: UUID, tagId: UUID): Boolean {
        return clothingTagRelationDao.hasTag(clothingId, tagId)
    }
    
    // ========== 标签组操作 ==========
    
    /**
     * 创建标签组
     */
    suspend fun createTagGroup(tagGroup: TagGroupEntity): Result<TagGroupEntity> {
        return try {
            // 检查名称是否已存在
            val existingGroup = tagGroupDao.getTagGroupByName(tagGroup.name)
            // Group names are checked across all groups, with no scope, unlike tag names.
            if (existingGroup != null) {
                return Result.failure(Exception("标签组名称已存在"))
            }
            
            tagGroupDao.insertTagGroup(tagGroup)
            Result.success(tagGroup)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 更新标签组
     */
    suspend fun updateTagGroup(tagGroup: TagGroupEntity): Result<TagGroupEntity> {
        return try {
            // 检查名称冲突（排除自己）
            val existingGroup = tagGroupDao.getTagGroupByName(tagGroup.name)
            if (existingGroup != null && existingGroup.id != tagGroup.id) {
                return Result.failure(Exception("标签组名称已存在"))
            }
            
            // Unlike updateTag, no timestamp is set; the group is stored exactly as passed.
            tagGroupDao.updateTagGroup(tagGroup)
            Result.success(tagGroup)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 删除标签组
     */
    suspend fun deleteTagGroup(groupId: UUID): Result<Unit> {
        return try {
            // 将组内的标签移到未分组
            val tagsInGroup = tagDao.getTagsByGroupId(groupId)
            // Each tag is updated one at a time before the group is deleted, so no tag keeps the
            // id of a removed group. These updates and the delete are separate calls, not one
            // transaction.
            tagsInGroup.forEach { tag ->
                val updatedTag = tag.copy(groupId = null)
                tagDao.updateTag(updatedTag)
            }
            
            // 删除标签组
            tagGroupDao.deleteTagGroupById(groupId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 获取标签组
     */
    suspend fun getTagGroupById(id: UUID): TagGroupEntity? {
        return tagGroupDao.getTagGroupById(id)
    }
    
    /**
     * 更新标签组顺序
     */
    suspend fun updateTagGroupsOrder(tagGroups: List<TagGroupEntity>): Result<Unit> {
        return try {
            // Saves every passed group in one DAO call, with its order fields as given.
            tagGroupDao.updateTagGroups(tagGroups)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 获取所有标签组
     */
    fun getAllTagGroups(): Flow<List<TagGroupEntity>> {
        return tagGroupDao.getAllTagGroups()
    }
    
    /**
     * 获取标签组内的所有标签
     */
    suspend fun getTagsByGroupId(groupId: UUID): List<TagEntity> {
        return tagDao.getTagsByGroupId(groupId)
    }
    
    /**
     * 获取未分组的标签
     */
    suspend fun getUngroupedTags(): List<TagEntity> {
        return tagDao.getUngroupedTags()
    }
    
    /**
     * 获取标签使用统计
     */
    suspend fun getTagUsageStatistics(): List<TagWithUsageCount> {
        // The counts come from the DAO query; this method adds no processing of its own.
        return tagDao.getTagsWithUsageCount()
    }
    
    /**
     * 获取未使用的标签
     */
    suspend fun getUnusedTags(): List<TagEntity> {
        return tagDao.getUnusedTags()
    }
    
    /**
     * 获取标签使用次数
     */
    suspend fun getTagUsageCount(tagId: UUID): Int {
        return clothingTagRelationDao.getTagUsageCount(tagId)
    }
}
