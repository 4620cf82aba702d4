/*
 * Holds the outfit list and a user-ordered list of outfit categories for the UI, and exposes both
 * as StateFlows. The outfit list mirrors the repository's flow. Each emission triggers
 * updateCategories, which merges the category order saved in SharedPreferences with the categories
 * actually used by outfits, puts "全部" first and reconciles the stored category-type map. Category
 * edits (add, rename, delete, reorder, retype) rewrite the JSON order list or type map in the same
 * preferences file and then republish the flows. Mutations run as coroutines in viewModelScope, so
 * callers get no completion signal.
 */
package com.valrera.looklog.viewmodels

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.repository.ClothingRepository
import com.valrera.looklog.data.repository.OutfitRepository
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.model.OutfitCategoryType
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class OutfitViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: OutfitRepository

    /**
     * Cached copy of the repository's latest outfit list; updateCategories and deleteCategory read
     * its current value instead of querying the repository.
     */
    private val _allOutfits = MutableStateFlow<List<OutfitCard>>(emptyList())
    val allOutfits: StateFlow<List<OutfitCard>> = _allOutfits
    
    // 添加分类列表的StateFlow
    private val _categories = MutableStateFlow<List<String>>(emptyList())
    /**
     * Once updateCategories has run, this starts with "全部", followed by the saved order, then any
     * categories found on outfits but missing from the saved order.
     */
    val categories: StateFlow<List<String>> = _categories
    
    /**
     * updateCategories prunes names that are not in the category list and fills in missing ones
     * with NORMAL.
     */
    private val _categoryTypes = MutableStateFlow<Map<String, OutfitCategoryType>>(emptyMap())
    val categoryTypes: StateFlow<Map<String, OutfitCategoryType>> = _categoryTypes
    
    /**
     * Both the category order (key category_order) and the type map (key category_types) are
     * stored here as Gson JSON strings.
     */
    private val outfitPrefs = application.getSharedPreferences("outfit_category_prefs", Context.MODE_PRIVATE)
    /**
     * Written to preferences and returned the first time loadCategoryOrder finds no saved order.
     */
    private val defaultOutfitCategories = listOf("日常", "职场", "休闲", "出去玩")

    init {
        val database = AppDatabase.getDatabase(application)
        val outfitDao = database.outfitDao()
        val clothingItemDao = database.clothingItemDao()
        val clothingTagRelationDao = database.clothingTagRelationDao()
        val clothingRepository =
            ClothingRepository(clothingItemDao, clothingTagRelationDao, application)
        repository = OutfitRepository(outfitDao, clothingRepository, application.applicationContext)
        // Collection lasts for the ViewModel's lifetime. The value is set before updateCategories
        // is called so the category pass sees the new outfits.
        viewModelScope.launch {
            repository.allOutfits.collect { outfits ->
                _allOutfits.value = outfits
                // 当搭配列表更新时，更新分类
                updateCategories()
            }
        }
        // Filled from preferences at construction; updateCategories later replaces it with a
        // pruned and completed copy.
        _categoryTypes.value = loadCategoryTypes()
    }

    /**
     * Logs the card's details, then inserts asynchronously; the list and categories refresh only
     * when repository.allOutfits re-emits.
     */
    fun addOutfit(outfitCard: OutfitCard) {
        Log.d("OutfitViewModel", "=== 开始添加新搭配 ===")
        Log.d("OutfitViewModel", "搭配ID: ${outfitCard.id}")
        Log.d("OutfitViewModel", "搭配名称: ${outfitCard.name}")
        Log.d("OutfitViewModel", "搭配分类: ${outfitCard.category}")
        Log.d("OutfitViewModel", "关联衣物数量: ${outfitCard.associatedClothingItems.size}")
        Log.d("OutfitViewModel", "ImageBitmap尺寸: ${outfitCard.image.width}x${outfitCard.image.height}")
        viewModelScope.launch {
            repository.insertOutfit(outfitCard)
            Log.d("OutfitViewModel", "=== 搭配添加完成 ===")
        }
    }

    fun updateOutfit(outfitCard: OutfitCard) {
        viewModelScope.launch {
            repository.updateOutfit(outfitCard)
        }
    }

    fun deleteOutfit(outfitCard: OutfitCard) {
        viewModelScope.launch {
            repository.deleteOutfit(outfitCard)
        }
    }

    /**
     * Suspends and asks the repository directly, bypassing the cached allOutfits value.
     */
    suspend fun getOutfitById(id: UUID): OutfitCard? {
        return repository.getOutfitById(id)
    }

    suspend fun getOutfitCount(): Int {
        return repository.getOutfitCount()
    }
    
    /**
     * 从当前搭配列表中提取并更新分类列表
     */
    private fun updateCategories() {
        // Runs in its own coroutine, so it reads _allOutfits.value when it executes, not when it
        // was called.
        viewModelScope.launch {
            Log.d("OutfitViewModel", "updateCategories called")
            val categoriesFromOutfits = _allOutfits.value.map { it.category }.toSet()
            Log.d("OutfitViewModel", "Categories from outfits: $categoriesFromOutfits")
            
            val savedOrder = loadCategoryOrder()
            Log.d("OutfitViewModel", "Saved order: $savedOrder")
            
            // Example: saved order [B, A] with outfits in A and C gives [全部, B, A, C]. Saved
            // categories that no outfit uses stay visible.
            val finalCategories = mutableListOf("全部")
            
            // Add categories from saved order
            savedOrder.forEach { 
                // The contains checks drop duplicates, including a "全部" that ended up in the saved
                // order.
                if (!finalCategories.contains(it)) {
                    finalCategories.add(it) 
                }
            }
            
            // Add any new categories from outfits that are not in saved order yet
            categoriesFromOutfits.forEach { 
                 if (!finalCategories.contains(it)) {
                    finalCategories.add(it)
                }
            }
            Log.d("OutfitViewModel", "Final categories: $finalCategories")
            _categories.value = finalCategories

            // 更新分类类型，并清理无效项
            val types = loadCategoryTypes().toMutableMap()
            var updated = false
            val validCategories = finalCategories.filter { it != "全部" }.toSet()

            // 移除已删除分类
            val iterator = types.keys.iterator()
            while (iterator.hasNext()) {
                val key = iterator.next()
                if (!validCategories.contains(key)) {
                    iterator.remove()
                    updated = true
                }
            }
            // 为新分类设置默认类型
            for (c in validCategories) {
                if (types[c] == null) {
                    types[c] = OutfitCategoryType.NORMAL
                    updated = true
                }
            }
            // Writes back only when something changed, but always republishes the map.
            if (updated) {
                saveCategoryTypes(types)
            }
            _categoryTypes.value = types
        }
    }

    /**
     * A missing or empty stored string counts as first use: the defaults are saved and returned.
     */
    private fun loadCategoryOrder(): List<String> {
        val orderJson = outfitPrefs.getString("category_order", null)
        if (orderJson.isNullOrEmpty()) {
            saveCategoryOrder(defaultOutfitCategories)
            return defaultOutfitCategories
        }
        // The TypeToken keeps the List<String> generic type that Gson needs at runtime.
        val type = object : TypeToken<List<String>>() {}.type
        return Gson().fromJson(orderJson, type)
    }

    private fun saveCategoryOrder(order: List<String>) {
        val orderJson = Gson().toJson(order)
        // apply() persists in the background, but the in-memory preferences hold the new value at
        // once, so the loads that follow read it.
        outfitPrefs.edit().putString("category_order", orderJson).apply()
    }

    /**
     * "全部" is stripped before saving because updateCategories always re-adds it at the front; the
     * refresh runs after the write.
     */
    fun updateCategoryOrder(newOrder: List<String>) {
        viewModelScope.launch {
            saveCategoryOrder(newOrder.filter { it != "全部" })
            updateCategories()
        }
    }
    
    /**
     * 添加新分类
     */
    fun addCategory(category: String, type: OutfitCategoryType = OutfitCategoryType.NORMAL) {
        viewModelScope.launch {
            Log.d("OutfitViewModel", "addCategory called with: $category")
            // Blank names and names already in the saved order are only logged. A new name goes to
            // the end of the order and gets its type stored before the list is rebuilt.
            if (category.isNotBlank()) {
                val currentOrder = loadCategoryOrder().toMutableList()
                Log.d("OutfitViewModel", "Current order before add: $currentOrder")
                if (!currentOrder.contains(category)) {
                    currentOrder.add(category)
                    saveCategoryOrder(currentOrder)
                    Log.d("OutfitViewModel", "Category added to order: $currentOrder")
                    // 持久化类型
                    val types = loadCategoryTypes().toMutableMap()
                    types[category] = type
                    saveCategoryTypes(types)
                    _categoryTypes.value = types
                    updateCategories()
                } else {
                    Log.w("OutfitViewModel", "Category already exists in order: $category")
                }
            } else {
                Log.w("OutfitViewModel", "Attempted to add blank category")
            }
        }
    }

    /**
     * 更新分类名称
     */
    fun updateCategory(oldCategory: String, newCategory: String) {
        // Renames in three stores in order: outfits through the repository, then the saved order,
        // then the type map. updateCategories then rebuilds the visible list.
        viewModelScope.launch {
            if (oldCategory == newCategory || newCategory.isBlank()) return@launch

            // 1. Update outfits in the repository
            repository.updateCategory(oldCategory, newCategory)

            // 2. Update SharedPreferences order
            val currentOrder = loadCategoryOrder().toMutableList()
            // If the old name is not in the saved order, the order is left unchanged; the new name
            // can still appear through the outfits.
            val index = currentOrder.indexOf(oldCategory)
            if (index != -1) {
                // Renaming onto a name already in the order merges the two, so the name is kept once.
                if (currentOrder.contains(newCategory)) currentOrder.removeAt(index) else currentOrder[index] = newCategory
                saveCategoryOrder(currentOrder)
            }

            // 3. 更新类型映射
            val types = loadCategoryTypes().toMutableMap()
            // The old category's type moves to the new name and overwrites any type the new name
            // had. If the old name had no stored type, nothing changes here.
            types.remove(oldCategory)?.let {
                types[newCategory] = it
                saveCategoryTypes(types)
                _categoryTypes.value = types
            }

            // 4. Refresh UI
            updateCategories()
        }
    }

    /**
     * 删除分类
     */
    fun deleteCategory(categoryToDelete: String) {
        viewModelScope.launch {
            // "全部" is added by updateCategories rather than stored, so it is never deleted.
            if (categoryToDelete == "全部" || categoryToDelete.isBlank()) return@launch

            // 1. Determine the category to move affected outfits to
            val currentOrder = loadCategoryOrder().toMutableList()
            // Outfits move to the first other saved category. Example: deleting B from [A, B, C]
            // moves its outfits to A. With at most one entry, "我的搭配" is appended, saved, typed
            // NORMAL and used.
            var newCategoryForOutfits = if (currentOrder.size > 1) {
                currentOrder.firstOrNull { it != categoryToDelete } ?: "我的搭配"
            } else {
                val defaultCategory = "我的搭配"
                currentOrder.add(defaultCategory) // Add default if it's the last one
                saveCategoryOrder(currentOrder) // save the new order with default category
                // ensure type mapping gets the default category
                val types = loadCategoryTypes().toMutableMap()
                types[defaultCategory] = OutfitCategoryType.NORMAL
                saveCategoryTypes(types)
                _categoryTypes.value = types
                defaultCategory
            }

            // 2. Get outfits to update
            val outfitsToUpdate = _allOutfits.value.filter { it.category == categoryToDelete }

            // 3. Update each affected outfit (using existing updateOutfit flow)
            outfitsToUpdate.forEach {
                // Each updateOutfit call launches its own coroutine, so these writes are not
                // awaited before the order and types are changed below.
                updateOutfit(it.copy(category = newCategoryForOutfits))
            }

            // 4. Remove category from order
            currentOrder.remove(categoryToDelete)
            saveCategoryOrder(currentOrder)

            // 删除类型映射
            val types = loadCategoryTypes().toMutableMap()
            if (types.remove(categoryToDelete) != null) {
                saveCategoryTypes(types)
                _categoryTypes.value = types
            }

            // 5. Refresh UI
            updateCategories()
        }
    }

    fun updateCategoryType(category: String, newType: OutfitCategoryType) {
        viewModelScope.launch {
            if (category.isNotBlank()) {
                val types = loadCategoryTypes().toMutableMap()
                types[category] = newType
                saveCategoryTypes(types)
                _categoryTypes.value = types
            }
        }
    }

    /**
     * Reads the published map synchronously. Unknown names fall back to NORMAL, the same type
     * updateCategories gives new categories.
     */
    fun getCategoryType(category: String): OutfitCategoryType {
        return _categoryTypes.value[category] ?: OutfitCategoryType.NORMAL
    }

    /**
     * Returns an empty map when nothing is stored or the JSON fails to parse. An unrecognised type
     * name maps to NORMAL instead of failing the whole load.
     */
    private fun loadCategoryTypes(): Map<String, OutfitCategoryType> {
        val json = outfitPrefs.getString("category_types", null) ?: return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, String>>() {}.type
            val strMap: Map<String, String> = Gson().fromJson(json, type)
            strMap.mapValues { (_, v) -> runCatching { OutfitCategoryType.valueOf(v) }.getOrElse { OutfitCategoryType.NORMAL } }
        } catch (e: Exception) {
            Log.e("OutfitViewModel", "Failed to load category types", e)
            emptyMap()
        }
    }

    /**
     * Enums are stored by name so loadCategoryTypes can restore them with valueOf.
     */
    private fun saveCategoryTypes(map: Map<String, OutfitCategoryType>) {
        val strMap = map.mapValues { it.value.name }
        val json = Gson().toJson(strMap)
        outfitPrefs.edit().putString("category_types", json).apply()
    }

    // 试衣间界面调用的搭配与分类操作
    fun saveOutfit(outfitCard: OutfitCard) = addOutfit(outfitCard)

    /**
     * Overload that moves one outfit to newCategory. It leaves the saved order and type map alone;
     * updateCategories picks up the change on the next outfit-list emission.
     */
    fun updateCategory(outfit: OutfitCard, newCategory: String) = updateOutfit(outfit.copy(category = newCategory))
}
