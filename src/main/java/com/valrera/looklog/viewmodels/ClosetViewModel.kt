/*
 * Holds the closet screen's state: a cache of clothing items mirrored from the Room-backed
 * repository, the category list, the filter and sort settings, the pending batch-import images,
 * the migration dialog state, and tag and tag-group operations. The init block opens the database,
 * builds the three repositories, seeds default tag groups when none exist, and starts a collector
 * that copies every repository emission into _allClothingItems and rebuilds the categories.
 * Whenever the cache or any category, season, tag, search or sort flow changes,
 * filteredClothingItems runs combineFilters again. Category order is stored as JSON in
 * SharedPreferences and updateCategories reloads it on every rebuild, so callers save a new order
 * before triggering a rebuild. Item writes go to the repositories and reach the UI when the
 * collector sees the changed rows; refreshAllClothingItems also re-reads the rows on demand.
 */
package com.valrera.looklog.viewmodels

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrera.looklog.RemoveBg
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagGroupEntity
import com.valrera.looklog.data.repository.ClothingDetailImageRepository
import com.valrera.looklog.data.repository.ClothingRepository
import com.valrera.looklog.data.repository.TagRepository
import com.valrera.looklog.model.ClothingDetailImage
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import com.valrera.looklog.model.SortCriteria
import com.valrera.looklog.model.SortOrder
import com.valrera.looklog.ui.components.MigrationProgress
import com.valrera.looklog.ui.components.MigrationStep
import java.util.Date
import java.util.UUID
import kotlin.Result
import kotlin.comparisons.compareValues
import kotlin.comparisons.nullsFirst
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Boolean flag in the category_prefs file. It is set only after both image migration and thumbnail
 * generation finish, so a run that throws is attempted again on the next startMigration call.
 */
private const val KEY_IMAGE_MIGRATION_COMPLETED = "image_migration_completed"

/**
 * Fallback category order. loadCategoryOrder writes it back to preferences whenever the stored
 * order is missing, cannot be parsed, or is empty once blank entries are dropped.
 */
private val defaultUserCategories = listOf("上衣", "裤子", "裙子", "外套", "鞋子", "配饰")

/**
 * This single preferences file holds both the category order and the migration-completed flag.
 */
private const val PREFS_NAME = "category_prefs"

/**
 * The stored value is a JSON array of category names; saveCategoryOrder drops "全部" and blank names
 * before writing.
 */
private const val KEY_CATEGORY_ORDER = "category_order"

// 衣柜视图模型
class ClosetViewModel(application: Application) : AndroidViewModel(application) {

    private var currentCategory: String? = null
    
    // 持久化存储
    private val sharedPreferences: SharedPreferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Within this class, Gson only serialises and parses the category-order list.
     */
    private val gson = Gson()

    // 所有衣物数据
    private val _allClothingItems = MutableStateFlow<List<ClothingItem>>(emptyList())
    /**
     * In-memory copy of every clothing row. The init collector and refreshAllClothingItems write
     * it. Deletes, bulk category changes and category renames look items up here rather than
     * querying the database.
     */
    val allClothingItems: StateFlow<List<ClothingItem>> = _allClothingItems

    // 当前分类筛选
    private val _currentCategoryFilter = MutableStateFlow<String?>(null)
    /**
     * A null value and "全部" both disable category filtering. "未分类" also matches items whose
     * category is null or blank.
     */
    val currentCategoryFilter: StateFlow<String?> = _currentCategoryFilter
    
    // 标签筛选
    private val _selectedTagsFilter = MutableStateFlow<Set<UUID>>(emptySet())
    /**
     * An empty set turns the tag check off entirely. A non-empty set is applied according to
     * tagFilterMode.
     */
    val selectedTagsFilter: StateFlow<Set<UUID>> = _selectedTagsFilter
    
    // 标签筛选模式 (ANY: 包含任一选中标签, ALL: 包含所有选中标签)
    private val _tagFilterMode = MutableStateFlow(TagFilterMode.ANY)
    val tagFilterMode: StateFlow<TagFilterMode> = _tagFilterMode

    // 搜索查询
    private val _searchQuery = MutableStateFlow("")
    /**
     * combineFilters trims and lowercases this text, then matches it only against item notes.
     */
    val searchQuery: StateFlow<String> = _searchQuery

    // 季节名称到枚举的映射
    private val seasonNameToEnumMap = mapOf(
        "春" to Season.SPRING,
        "夏" to Season.SUMMER,
        "秋" to Season.AUTUMN,
        "冬" to Season.WINTER,
        "四季皆宜" to Season.ALL_SEASON
    )

    // 选中的季节筛选
    private val _selectedSeasonsFilter = MutableStateFlow<Set<Season>>(Season.values().toSet())
    /**
     * Starts with every Season, including ALL_SEASON. By default the only items the season check
     * drops are those with an empty season set.
     */
    val selectedSeasonsFilter: StateFlow<Set<Season>> = _selectedSeasonsFilter

    // 当前排序标准
    private val _currentSortCriteria = MutableStateFlow<SortCriteria>(SortCriteria.NONE)
    /**
     * NONE keeps the list in the order the repository emitted it.
     */
    val currentSortCriteria: StateFlow<SortCriteria> = _currentSortCriteria

    // 当前排序顺序，默认为降序
    private val _currentSortOrder = MutableStateFlow<SortOrder>(SortOrder.DESCENDING)
    val currentSortOrder: StateFlow<SortOrder> = _currentSortOrder

    // Intermediate flows to simplify the main combine operator
    private data class FilterState(
        val items: List<ClothingItem>,
        val categoryFilter: String?,
        val seasonFilter: Set<Season>,
        val tagFilter: Set<UUID>,
        val tagMode: TagFilterMode
    )

    /**
     * The typed combine overloads accept at most five flows. Bundling the five filter inputs here,
     * and the two sort inputs into SortState, keeps the final combine to three flows: filter
     * state, search query and sort state.
     */
    private val filterStateFlow: Flow<FilterState> = kotlinx.coroutines.flow.combine(
        _allClothingItems,
        _currentCategoryFilter,
        _selectedSeasonsFilter,
        _selectedTagsFilter,
        _tagFilterMode
    ) { items, categoryFilter, seasonFilter, tagFilter, tagMode ->
        FilterState(items, categoryFilter, seasonFilter, tagFilter, tagMode)
    }

    /**
     * Pairs a sort criterion with its direction so that a single flow carries both into the final
     * combine.
     */
    data class SortState(
        val criteria: SortCriteria,
        val order: SortOrder
    )

    /**
     * Any emission from this flow, the search query or filterStateFlow re-runs combineFilters over
     * the whole cached list. The result is shared with WhileSubscribed(5000), which keeps it
     * computing for five seconds after the last collector leaves and starts again from emptyList
     * afterwards.
     */
    private val sortStateFlow: Flow<SortState> = kotlinx.coroutines.flow.combine(
        _currentSortCriteria,
        _currentSortOrder
    ) { criteria, order ->
        SortState(criteria, order)
    }

    // 已筛选和排序的衣物列表
    val filteredClothingItems: StateFlow<List<ClothingItem>> = kotlinx.coroutines.flow.combine(
        filterStateFlow,
        _searchQuery,
        sortStateFlow
    ) { filterState, searchQuery, sortState ->
        // This is executed when any of the flows emit a new value
        combineFilters(
            filterState.items,
            filterState.categoryFilter,
            filterState.seasonFilter,
            filterState.tagFilter,
            filterState.tagMode,
            searchQuery,
            sortState.criteria,
            sortState.order
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    // 所有分类 - 使用StateFlow和从持久化存储加载
    private val _categories = MutableStateFlow<List<String>>(emptyList())
    /**
     * The list shown as category tabs: "全部" first, then "未分类" when some item needs it, then the
     * saved order, then categories that appear only on items. updateCategories is the only place
     * that writes it.
     */
    val categories: StateFlow<List<String>> = _categories

    // 当前选中的分类 - 用于待导入图片的分类
    private val _selectedCategory = MutableStateFlow<String?>(null)
    /**
     * Category chosen for images being imported. updateCategory moves it to the new name when its
     * category is renamed.
     */
    val selectedCategory: StateFlow<String?> = _selectedCategory

    // 批量导入相关状态
    private val _pendingImages = MutableStateFlow<List<ByteArray>>(emptyList())
    /**
     * Still-encoded image bytes. Each image is decoded only when it is shown or processed.
     */
    val pendingImages: StateFlow<List<ByteArray>> = _pendingImages

    private val _currentImportIndex = MutableStateFlow(0)
    /**
     * Position in pendingImages of the image currently shown. Batch processing starts at the image
     * after this one.
     */
    val currentImportIndex: StateFlow<Int> = _currentImportIndex

    /**
     * Holds the 1-based position of the last image the batch loop handled, and is set to 100 when
     * the loop finishes.
     */
    internal val _batchProcessingProgress = MutableStateFlow(0)
    val batchProcessingProgress: StateFlow<Int> = _batchProcessingProgress

    internal val _isBatchProcessing = MutableStateFlow(false)
    /**
     * True while processBatchImagesAsync runs. Both its normal exit and its outer failure path
     * reset it to false.
     */
    val isBatchProcessing: StateFlow<Boolean> = _isBatchProcessing

    // 数据库迁移相关状态
    private val _migrationProgress = MutableStateFlow<MigrationProgress?>(null)
    /**
     * Null whenever the migration dialog is hidden. Otherwise it holds the current step, counts
     * and message.
     */
    val migrationProgress: StateFlow<MigrationProgress?> = _migrationProgress

    private val _isMigrationVisible = MutableStateFlow(false)
    val isMigrationVisible: StateFlow<Boolean> = _isMigrationVisible

    // 仓库 - 使用Room数据库
    internal val repository: ClothingRepository
    private val detailImageRepository: ClothingDetailImageRepository
    
    // 标签仓库
    internal val tagRepository: TagRepository
    
    /**
     * Property initializers run in declaration order. This block therefore runs after the flows
     * above it and before allTags, globalTags and allTagGroups, which need tagRepository assigned
     * here.
     */
    init {
        // 获取数据库实例
        val database = AppDatabase.getDatabase(application)
        val clothingItemDao = database.clothingItemDao()
        val detailImageDao = database.clothingDetailImageDao()
        
        // 获取标签相关的DAO
        val tagDao = database.tagDao()
        val tagGroupDao = database.tagGroupDao()
        val clothingTagRelationDao = database.clothingTagRelationDao()
        
        // 初始化仓库
        repository = ClothingRepository(clothingItemDao, clothingTagRelationDao, application)
        detailImageRepository = ClothingDetailImageRepository(detailImageDao, application)
        
        // 初始化标签仓库
        tagRepository = TagRepository(tagDao, tagGroupDao, clothingTagRelationDao, application)

        // 初始化默认标签组
        viewModelScope.launch(Dispatchers.IO) {
            // Failures while checking or creating groups are swallowed, so construction of the
            // ViewModel never fails because of tag seeding.
            try {
                // 检查是否已经存在标签组
                val existingGroups = tagRepository.getAllTagGroups().first()

                // Seeding happens only when no tag group exists at all. Deleting one default group
                // does not bring it back while any other group remains.
                if (existingGroups.isEmpty()) {
                    // 创建默认标签组
                    val defaultGroups = listOf(
                        TagGroupEntity(name = "颜色", sortOrder = 0),
                        TagGroupEntity(name = "品牌", sortOrder = 1),
                        TagGroupEntity(name = "尺码", sortOrder = 2)
                    )

                    defaultGroups.forEach { group ->
                        try {
                            // createTagGroup launches its own coroutine and reports through an
                            // empty callback. A failed Result is therefore not seen here.
                            createTagGroup(group) { }
                        } catch (e: Exception) {
                            // 忽略单个标签组创建失败
                        }
                    }
                }
            } catch (e: Exception) {
                // 忽略标签组检查和创建错误
            }
        }
        
        // 初始化数据
        viewModelScope.launch {
            // 首先更新分类（这样UI可以立即显示）
            updateCategories(_allClothingItems.value)

            // 然后从仓库加载实际数据
            repository.allClothingItems
                .collect { items ->
                    _allClothingItems.value = items
                    // The empty-list call just before this collector builds the tabs from the
                    // saved order alone, so they appear before the database emits. Each later
                    // emission then replaces the cache and rebuilds the categories. The collector
                    // runs until viewModelScope is cancelled.
                    updateCategories(items)
                }
        }
    }
    
    // 标签相关StateFlow
    val allTags: StateFlow<List<TagEntity>> = tagRepository.getAllTags()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    
    /**
     * Like allTags, these flows start collecting at their first subscriber and keep running until
     * the ViewModel is cleared.
     */
    val globalTags: StateFlow<List<TagEntity>> = tagRepository.getGlobalTags()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    
    val allTagGroups: StateFlow<List<TagGroupEntity>> = tagRepository.getAllTagGroups()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    
    // 获取分类标签
    fun getCategoryTags(categoryId: String): StateFlow<List<TagEntity>> {
        // Each call creates a new Lazily-started StateFlow in viewModelScope. It keeps collecting
        // until the ViewModel is cleared, so callers should hold on to the returned flow rather
        // than call this repeatedly.
        return tagRepository.getCategoryTags(categoryId)
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    }

    // 统一的筛选方法
    private fun combineFilters(
        items: List<ClothingItem>,
        categoryFilter: String?,
        seasonFilter: Set<Season>,
        tagFilter: Set<UUID>,
        tagMode: TagFilterMode,
        searchQuery: String,
        sortCriteria: SortCriteria,
        sortOrder: SortOrder
    ): List<ClothingItem> {
        // Example: "  Silk " becomes "silk", and a note "Silk blouse" matches it. A query of only
        // spaces becomes empty and disables the search.
        val normalizedQuery = searchQuery.trim().lowercase()

        // An item is kept only when the category, season, tag, isInSeason and search checks all
        // pass. The surviving items keep their input order until sorting.
        val filtered = items.filter { item ->
            // 1. Category Filter
            val categoryMatch = if (categoryFilter == null || categoryFilter == "全部") {
                // With no category filter, items that have no category pass as well.
                true // Also match null category if "全部" is selected
            } else if (categoryFilter == "未分类") {
                 (item.category.isNullOrBlank()) || (item.category == "未分类")
            } else {
                // Exact, case-sensitive comparison. Renamed categories match only after the
                // repository emits the updated rows.
                item.category == categoryFilter
            }

            // 2. Season Filter - 四季皆宜特殊处理
            val seasonMatch = run {
                // Example: with the filter {SPRING, SUMMER}, an item tagged {SUMMER} passes. An
                // item tagged {SUMMER, ALL_SEASON} passes only if ALL_SEASON is selected. An item
                // with no seasons never passes, because any() on an empty set is false.
                val isAllSeasonItem = item.seasons.contains(Season.ALL_SEASON)
                val isAllSeasonSelected = seasonFilter.contains(Season.ALL_SEASON)
                
                // An item marked ALL_SEASON is judged only on that flag, whatever other seasons it
                // also carries.
                if (isAllSeasonItem) {
                    // 四季皆宜衣物仅在筛选中选中四季皆宜时通过
                    isAllSeasonSelected
                } else {
                    // 普通衣物按所属季节筛选（排除四季皆宜标识）
                    item.seasons.any { season ->
                        season != Season.ALL_SEASON && seasonFilter.contains(season)
                    }
                }
            }

            // 3. Tag Filter
            val tagMatch = if (tagFilter.isEmpty()) {
                // With no tags selected, the tag mode has no effect.
                true
            } else {
                when (tagMode) {
                    // ANY: with the selected tags {a, b}, an item tagged only b passes.
                    TagFilterMode.ANY -> tagFilter.any { tagId -> item.tags.contains(tagId) }
                    // ALL: with the selected tags {a, b}, an item tagged only b fails; it needs
                    // both a and b.
                    TagFilterMode.ALL -> tagFilter.all { tagId -> item.tags.contains(tagId) }
                }
            }

            // 4. Search Query Filter
            val searchMatch = if (normalizedQuery.isEmpty()) {
                // With a non-empty query, an item whose note is null never matches.
                true
            } else {
                // 仅搜索备注
                item.note?.lowercase()?.contains(normalizedQuery) == true
            }

            // isInSeason is required on top of the season filter. An item with isInSeason false is
            // hidden even when every season is selected.
            categoryMatch && seasonMatch && tagMatch && item.isInSeason && searchMatch
        }

        // Apply Sorting
        return when (sortCriteria) {
            // With NONE, the sort order setting is ignored.
            SortCriteria.NONE -> filtered
            SortCriteria.PRICE -> if (sortOrder == SortOrder.ASCENDING) {
                // sortedBy is stable, so items with equal prices keep their filtered order.
                filtered.sortedBy { it.price }
            } else {
                filtered.sortedByDescending { it.price }
            }
            SortCriteria.WEAR_COUNT -> if (sortOrder == SortOrder.ASCENDING) {
                filtered.sortedBy { it.wearCount }
            } else {
                filtered.sortedByDescending { it.wearCount }
            }
            SortCriteria.PURCHASE_DATE -> if (sortOrder == SortOrder.ASCENDING) { // 通常，升序日期是早到晚
                // nullsLast puts undated items after all dated ones. Example: March, January and
                // undated sort as January, March, undated.
                filtered.sortedWith(compareBy(nullsLast()) { it.purchaseDate })
            } else { // 降序日期是晚到早
                // compareByDescending compares the second item against the first using nullsFirst,
                // which also sends undated items to the end. Example: March, January and undated
                // sort as March, January, undated.
                filtered.sortedWith(compareByDescending(nullsFirst()) { it.purchaseDate })
            }
            // Ascending order puts free items (cost 0) first, then finite costs rising, then
            // unworn priced items (infinity). Example: free, 25.0 (100 over 4 wears), infinity (50
            // with no wears). Ties fall back to purchase date with undated items last, then to
            // price ascending.
            SortCriteria.COST_PER_WEAR -> if (sortOrder == SortOrder.ASCENDING) {
                // --- 升序：最高性价比 ---
                // 按每次穿着成本升序，未穿过的有价格衣物 (Double.POSITIVE_INFINITY) 排在最后
                filtered.sortedWith(compareBy<ClothingItem> { sortableCost(it) }
                    .thenBy(nullsLast()) { it.purchaseDate } // 次要排序：购入日期升序，无日期的排后
                    .thenBy { it.price })
            } else { // DESCENDING - 最低性价比
                // --- 降序：最低性价比 ---
                // 排序规则 (从前到后)：
                // 1. 未穿过的有价格衣物 (POSITIVE_INFINITY)
                // 2. 有每次成本的衣物 (具体数值，降序)
                // 3. 成本为 0 的衣物
                filtered.sortedWith(Comparator<ClothingItem> { first, second ->
                    val firstCost = sortableCost(first)
                    val secondCost = sortableCost(second)

                    // Both infinity and 0.0 come only from sortableCost's special cases, so these
                    // exact equality checks are reliable.
                    val firstUnworn = firstCost == Double.POSITIVE_INFINITY
                    val secondUnworn = secondCost == Double.POSITIVE_INFINITY
                    val firstFree = firstCost == 0.0
                    val secondFree = secondCost == 0.0

                    // Descending order runs: unworn priced items first, then finite costs from
                    // high to low, then free items last.
                    if (firstUnworn && !secondUnworn) return@Comparator -1 // 无限成本排在前面
                    if (!firstUnworn && secondUnworn) return@Comparator 1
                    if (firstUnworn && secondUnworn) { // 同为未穿过的有价格衣物
                        // compareValues places null before non-null. Passing the second item first
                        // reverses that, so within a group the newer purchase comes first and
                        // undated items come last; ties then go to the higher price.
                        val datePurchaseOrder = compareValues(second.purchaseDate, first.purchaseDate)
                        return@Comparator if (datePurchaseOrder != 0) datePurchaseOrder
                                          else second.price.compareTo(first.price) // 降序：晚买/贵优先
                    }

                    // Free items sink below every nonzero finite cost, but they are still behind
                    // unworn items because the checks above return first.
                    if (firstFree && !secondFree) return@Comparator 1  // 成本为 0 的排在后面
                    if (!firstFree && secondFree) return@Comparator -1
                    if (firstFree && secondFree) { // 同为成本 0
                        val datePurchaseOrder = compareValues(second.purchaseDate, first.purchaseDate) // second (更新) 优先
                        return@Comparator if (datePurchaseOrder != 0) datePurchaseOrder
                                          else second.price.compareTo(first.price) // second (更贵) 优先
                    }

                    // --- 此时，两件衣服的成本 (firstCost 和 secondCost) 均为非零有限数值 ---
                    // 按每次穿着成本降序排序
                    val costComparison = secondCost.compareTo(firstCost) // 降序比较成本
                    // Example: costs 40.0 and 12.5 give 12.5.compareTo(40.0) = -1, so the 40.0
                    // item comes first.
                    if (costComparison != 0) return@Comparator costComparison

                    // 如果成本相同，再按购入日期降序 (second (更晚/更新) 优先)
                    val datePurchaseSecondaryComparison = compareValues(second.purchaseDate, first.purchaseDate)
                    if (datePurchaseSecondaryComparison != 0) return@Comparator datePurchaseSecondaryComparison

                    // 如果日期也相同，再按价格降序 (second (更贵) 优先)
                    return@Comparator second.price.compareTo(first.price)
                })
            }
        }
    }

    /**
     * Turns an item into one number for sorting. Example: price 120 with 3 wears gives 40.0. Price
     * 80 with 0 wears gives positive infinity. Price 0 gives 0.0 for any wear count.
     */
    private fun sortableCost(item: ClothingItem): Double {
        return if (item.wearCount == 0 && item.price > 0) {
            Double.POSITIVE_INFINITY // 未穿过的有价格衣物，成本视为无限大，便于降序靠前，升序靠后
        } else if (item.price == 0.0 || (item.wearCount == 0 && item.price == 0.0)) {
            0.0 // 免费衣物成本为0
        } else {
            // Here the wear count is non-zero or the price is not positive. For ordinary data that
            // means price divided by wears.
            item.price / item.wearCount // 计算每次穿着成本
        }
    }

    // 加载持久化的分类顺序
    internal fun loadCategoryOrder(): List<String> {
        // Reads the saved JSON and drops blank names. A parse failure or a null parse result
        // counts as empty.
        val json = sharedPreferences.getString(KEY_CATEGORY_ORDER, null)
        var loadedOrder = if (json != null) {
            val type = object : TypeToken<List<String>>() {}.type
            try {
                (gson.fromJson<List<String>>(json, type) ?: emptyList()).filter { it.isNotBlank() } // Ensure no blank categories are loaded
            } catch (e: Exception) {
                println("Error loading category order: ${e.message}")
                emptyList()
            }
        } else {
            emptyList() // Start with empty if no saved order
        }
        
        // Fall back to the default categories if nothing valid was loaded
        if (loadedOrder.isEmpty()) {
            println("No valid saved order found, using and saving defaults.")
            // Because of this fallback, saving an empty order ends with the defaults both restored
            // and re-saved on the next load.
            saveCategoryOrder(defaultUserCategories) // Save defaults for next time
            loadedOrder = defaultUserCategories
        } else {
            println("Loaded order: $loadedOrder")
        }
        
        return loadedOrder
    }
    
    // 保存分类顺序
    internal fun saveCategoryOrder(order: List<String>) {
        // Don't save "全部" or blank categories in the user order
        val orderToSave = order.filter { it != "全部" && it.isNotBlank() }
        val json = gson.toJson(orderToSave)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A loadCategoryOrder call right after this one already sees the new value.
        sharedPreferences.edit().putString(KEY_CATEGORY_ORDER, json).apply()
        println("Saved order: $orderToSave")
    }
    
    // 更新分类顺序
    fun updateCategoryOrder(newOrder: List<String>) {
        // Runs on viewModelScope's main dispatcher. The save has to come before updateCategories
        // because that method reloads the order from preferences.
        viewModelScope.launch {
            println("updateCategoryOrder called with: $newOrder")
            // Save the new order received from the UI
            saveCategoryOrder(newOrder) 
            // Trigger an update of the StateFlow with the saved order + current items
            updateCategories(_allClothingItems.value) // This will reload the order from prefs
        }
    }
    
    // 更新分类列表
    internal fun updateCategories(items: List<ClothingItem>) {
        // Get categories from current items, ensuring non-blank
        val categoriesFromItems = items.mapNotNull { it.category.takeIf { cat -> !cat.isNullOrBlank() } }.toSet()
        // True when any item has a null, blank or literal "未分类" category. This alone decides
        // whether "未分类" appears in the tabs.
        val hasActualUncategorized = items.any { it.category.isNullOrBlank() || it.category == "未分类" }
        
        // Load the user's preferred order (which might be just defaults if nothing saved/valid)
        val savedOrDefOrder = loadCategoryOrder()

        // Start with the mandatory "全部" category
        val finalCategories = mutableListOf("全部")

        // Create a set of all known categories (from order + items)
        val allKnownCategories = savedOrDefOrder.toMutableSet()
        // This union always contains every saved name, so the contains check below always
        // succeeds. Saved categories stay listed even when no item uses them.
        allKnownCategories.addAll(categoriesFromItems)
        
        // Add categories from saved/default order first, respecting the order
        val addedFromOrder = mutableSetOf<String>()
        // Saved categories keep their saved order, right after "全部".
        savedOrDefOrder.forEach { category ->
            if (allKnownCategories.contains(category)) {
                finalCategories.add(category)
                addedFromOrder.add(category)
            }
        }

        // Add any categories found in items but not in the saved/default order
        val remainingFromItems = (categoriesFromItems - addedFromOrder).sorted() // Sort alphabetically
        // Categories that appear only on items follow the saved ones, in natural String order.
        // Example: with the saved order [上衣, 裤子] and items in 裤子 and 帽子, the list becomes [全部, 上衣,
        // 裤子, 帽子].
        finalCategories.addAll(remainingFromItems)

        // Handle Uncategorized visibility and position
        // Ensure it's removed if no actual uncategorized items
        if (!hasActualUncategorized) {
            // A saved or item-derived "未分类" is removed when no item actually needs it.
            finalCategories.remove("未分类")
        } else {
            // Insert it after "全部" if there are actual uncategorized items
            finalCategories.remove("未分类") // Remove if exists from previous logic
            if (finalCategories.size > 0) {
                 // Continuing that example with one uncategorized item: [全部, 未分类, 上衣, 裤子, 帽子].
                 finalCategories.add(1, "未分类") // Insert after "全部"
            } else {
                 finalCategories.add("未分类")
            }
        }
        
        println("Updating categories state flow to: $finalCategories")
        // Update the StateFlow only if the value has changed
        if (_categories.value != finalCategories) {
             _categories.value = finalCategories 
        }
    }

    // 按分类筛选
    fun filterByCategory(category: String?) {
        // Setting the filter is enough: filteredClothingItems recomputes on its own.
        _currentCategoryFilter.value = category
    }
    
    // 添加衣物
    fun addClothingItem(item: ClothingItem) {
        // Returns before the insert finishes. The new item shows up once the repository flow emits
        // and the init collector copies it into the cache.
        viewModelScope.launch {
            // 添加到仓库（异步版本，包含缩略图生成）
            repository.addClothingItemAsync(item)

            // allClothingItems 和分类会通过 repository 的 Flow 自动更新
        }
    }
    
    // 更新衣物
    fun updateClothingItem(item: ClothingItem) {
        viewModelScope.launch {
            // 更新数据库
            runUpdateClothingItem(item)

            // StateFlow 会通过 repository 的 Flow 自动更新
        }
    }
    
    // 删除衣物
    fun deleteClothingItem(itemId: UUID) {
        // The item is looked up in the cached list. If the id is not cached, neither its image
        // file nor its database row is removed.
        viewModelScope.launch {
            // 找到要删除的衣物，以便在后台线程中处理其图片
            val itemToDelete = allClothingItems.value.find { it.id == itemId } ?: return@launch

            // 在后台线程中删除图片文件和缩略图，避免阻塞UI
            withContext(kotlinx.coroutines.Dispatchers.IO) {
                // 删除 JPEG 文件（缩略图随之删除）
                if (itemToDelete.imagePath?.endsWith(".jpg", ignoreCase = true) == true) {
                    // File deletion runs on IO and only for paths ending in .jpg, whatever their
                    // case. The database row is removed afterwards.
                    val imageFileManager = com.valrera.looklog.utils.ImageFileManager(getApplication())
                    imageFileManager.deleteImage(itemToDelete.imagePath)
                }
            }

            // 然后从数据库删除
            repository.deleteClothingItem(itemToDelete)

            // StateFlow 会通过 repository 的 Flow 自动更新
        }
    }
    
    // 获取衣物的详情图列表
    fun getClothingDetailImages(clothingId: UUID): Flow<List<ClothingDetailImage>> {
        // Returns the repository flow unchanged. Collectors receive the detail images of that one
        // clothing item.
        return detailImageRepository.getImagesForClothing(clothingId)
    }
    
    // 添加详情图（带结果回调）
    fun addDetailImage(clothingId: UUID, bitmap: Bitmap, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // Success means addImage returned a non-null value. Any exception is logged and
            // reported as false.
            val result = try {
                detailImageRepository.addImage(clothingId, bitmap) != null
            } catch (e: Exception) {
                android.util.Log.e("ClosetViewModel", "addDetailImage failed: ${e.message}", e)
                false
            }
            // The callback always runs on the main thread, whether the call succeeded or failed.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                onResult(result)
            }
        }
    }
    
    // 删除详情图（带结果回调）
    fun deleteDetailImage(imageId: UUID, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            val result = try {
                // Success here only means deleteImage returned without throwing.
                detailImageRepository.deleteImage(imageId)
                true
            } catch (e: Exception) {
                android.util.Log.e("ClosetViewModel", "deleteDetailImage failed: ${e.message}", e)
                false
            }
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                onResult(result)
            }
        }
    }
    
    // 更新详情图排序
    fun updateDetailImageOrder(clothingId: UUID, orderedIds: List<UUID>) {
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                // Failures are only logged. The caller gets no result for this call.
                detailImageRepository.updateOrder(clothingId, orderedIds)
            } catch (e: Exception) {
                android.util.Log.e("ClosetViewModel", "updateDetailImageOrder failed: ${e.message}", e)
            }
        }
    }
    
    // 批量删除衣物
    fun deleteClothingItems(itemIds: List<UUID>) {
        // Image files are removed only for ids found in the cache. Every id in itemIds still gets
        // a database delete, one call at a time.
        viewModelScope.launch {
            // 找到要删除的衣物列表
            val itemsToDelete = allClothingItems.value.filter { it.id in itemIds }

            // 在后台线程中删除图片文件和缩略图，避免阻塞UI
            withContext(kotlinx.coroutines.Dispatchers.IO) {
                // One file manager instance is shared by the whole loop.
                val imageFileManager = com.valrera.looklog.utils.ImageFileManager(getApplication())
                
                for (item in itemsToDelete) {
                    // 删除 JPEG 文件（缩略图随之删除）
                    if (item.imagePath?.endsWith(".jpg", ignoreCase = true) == true) {
                        imageFileManager.deleteImage(item.imagePath)
                    }
                }
            }

            // 然后逐个从数据库删除
            for (itemId in itemIds) {
                // The deletes are separate repository calls, so a failure partway through leaves
                // the earlier deletes in place.
                repository.deleteClothingItemById(itemId)
            }
        }
    }

    // 批量更新衣物分类
    fun updateClothingsCategory(itemIds: List<UUID>, newCategoryRaw: String) {
        viewModelScope.launch {
            // A blank name, for example "  ", becomes "未分类".
            val categoryToSet = if (newCategoryRaw.isBlank()) "未分类" else newCategoryRaw
            // 1. 收集所有需要更新的 ClothingItem 对象
            val itemsToUpdate = _allClothingItems.value
                .filter { itemIds.contains(it.id) }
                .map { originalItem ->
                    originalItem.copy(category = categoryToSet)
                }

            // 2. 将收集到的列表传递给支持批量更新的 Repository 方法
            if (itemsToUpdate.isNotEmpty()) {
                // Nothing is written when none of the given ids is in the cached list.
                runUpdateClothingsCategory(newCategoryRaw, itemIds)
            }
        }
    }


    // 根据ID获取衣物
    suspend fun getClothingItemById(id: UUID): ClothingItem? {
        // Reads the database directly, so the result can be newer than the cached list.
        val item = repository.getClothingItemById(id)
        android.util.Log.d("ClosetViewModel", "getClothingItemById - 从数据库获取到: $id, 标签: ${item?.tags}")
        return item
    }

    // 增加衣物穿着次数
    fun incrementWearCount(clothingId: UUID) {
        android.util.Log.d("ClosetViewModel", "incrementWearCount - 开始处理ID: $clothingId")
        
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // The current count comes from the database rather than the cache. Two quick taps
            // therefore each start from whatever value is stored at that moment.
            val item = getClothingItemById(clothingId)
            if (item != null) {
                android.util.Log.d("ClosetViewModel", "incrementWearCount - 原始衣物标签: ${item.tags}")
                android.util.Log.d("ClosetViewModel", "incrementWearCount - 原始穿着次数: ${item.wearCount}")
                
                // The write happens on the main dispatcher through runUpdateClothingItemAsync. The
                // cache then follows the repository's next emission.
                val updatedItem = item.copy(wearCount = item.wearCount + 1)
                android.util.Log.d("ClosetViewModel", "incrementWearCount - 更新后衣物标签: ${updatedItem.tags}")
                android.util.Log.d("ClosetViewModel", "incrementWearCount - 更新后穿着次数: ${updatedItem.wearCount}")
                
                // 更新数据库
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // StateFlow 会通过 repository 的 Flow 自动更新
                    runUpdateClothingItemAsync(updatedItem)
                }
            }
            else {
                android.util.Log.e("ClosetViewModel", "incrementWearCount - 找不到ID为 $clothingId 的衣物")
            }
        }
    }

    // 减少衣物穿着次数
    fun decrementWearCount(clothingId: UUID) {
        android.util.Log.d("ClosetViewModel", "decrementWearCount - 开始处理ID: $clothingId")
        
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            val item = getClothingItemById(clothingId)
            if (item != null) {
                android.util.Log.d("ClosetViewModel", "decrementWearCount - 原始衣物标签: ${item.tags}")
                android.util.Log.d("ClosetViewModel", "decrementWearCount - 原始穿着次数: ${item.wearCount}")
                
                // The count never goes below zero: a stored 0 stays 0 instead of becoming -1.
                val newWearCount = kotlin.math.max(0, item.wearCount - 1)
                val updatedItem = item.copy(wearCount = newWearCount)

                android.util.Log.d("ClosetViewModel", "decrementWearCount - 更新后衣物标签: ${updatedItem.tags}")
                android.util.Log.d("ClosetViewModel", "decrementWearCount - 更新后穿着次数: ${updatedItem.wearCount}")
                
                // 更新数据库
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                     // StateFlow 会通过 repository 的 Flow 自动更新
                    runUpdateClothingItemAsync(updatedItem)
                }
            }
            else {
                android.util.Log.e("ClosetViewModel", "decrementWearCount - 找不到ID为 $clothingId 的衣物")
            }
        }
    }
    
    // 删除分类
    fun deleteCategory(categoryToDelete: String) {
        // Saves the remaining order, moves the category's items to "未分类" in the database, then
        // rebuilds. The collector rebuilds again once the moved rows are emitted.
        viewModelScope.launch {
            println("deleteCategory called with: $categoryToDelete")
            // 创建一个新的列表，过滤掉要删除的分类
            var updatedCategories = _categories.value.filter { it != categoryToDelete }
            
            // 确保"全部"分类始终存在
            if (!updatedCategories.contains("全部")) {
                // Only matters if "全部" was the category deleted. It is filtered out again before
                // saving either way.
                updatedCategories = listOf("全部") + updatedCategories
            }
            
            // If this leaves no names, the next load falls back to the default categories and
            // re-saves them.
            saveCategoryOrder(updatedCategories.filter { it != "全部" }) // Save the updated user order
            // 该分类下的衣物移至「未分类」
            repository.updateCategoryAsync(categoryToDelete, "未分类")
            
            // Trigger UI update
            updateCategories(_allClothingItems.value)
        }
    }
    
    // 设置当前分类
    fun setCurrentCategory(category: String?) {
        _selectedCategory.value = category
    }
    
    // 获取当前分类
    fun getCurrentCategory(): String? {
        return _selectedCategory.value
    }
    
    // 设置待导入图片列表
    fun setPendingImages(images: List<ByteArray>) {
        _pendingImages.value = images
        _currentImportIndex.value = 0
    }
    
    // 获取当前待导入图片
    fun getCurrentPendingImageAsBitmap(context: Context): android.graphics.Bitmap? {
        // Decodes lazily from the stored bytes. It returns null once the index is past the end, or
        // when BitmapFactory cannot decode the data.
        val images = _pendingImages.value
        val index = _currentImportIndex.value
        
        if (index >= images.size) return null
        
        val imageData = images[index]
        return android.graphics.BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
    }
    
    // 移动到下一张图片
    fun moveToNextImage(): Boolean {
        // Example: with 3 images at index 2, nextIndex is 3, which is not less than 3. The queue
        // is cleared, the index is reset to 0, and the method returns false.
        val nextIndex = _currentImportIndex.value + 1
        return if (nextIndex < _pendingImages.value.size) {
            _currentImportIndex.value = nextIndex
            true
        } else {
            // 所有图片已处理完
            _pendingImages.value = emptyList()
            _currentImportIndex.value = 0
            false
        }
    }
    
    // 获取待导入图片数量
    fun getPendingImagesCount(): Int {
        return _pendingImages.value.size
    }
    
    // 清除待导入图片
    fun clearPendingImages() {
        _pendingImages.value = emptyList()
        _currentImportIndex.value = 0
    }
    
    // 设置当前导入索引
    fun setCurrentImportIndex(index: Int) {
        // Out-of-range indexes are ignored, so the index always stays within the current list.
        if (index >= 0 && index < _pendingImages.value.size) {
            _currentImportIndex.value = index
        }
    }

    // 修改分类名称
    fun updateCategory(oldCategory: String, newCategory: String) {
        viewModelScope.launch {
             println("updateCategory called with: $oldCategory -> $newCategory")
            // A rename to a blank name, to the same name, or to "全部" does nothing.
            if (newCategory.isBlank() || newCategory == oldCategory || newCategory == "全部") return@launch // Basic validation, cannot rename to blank or "全部"

            // 创建新的列表，用新分类替换旧分类
            val currentCats = _categories.value.toMutableList()
            val index = currentCats.indexOf(oldCategory)
            if (index != -1) {
                // The new name takes the old one's place in the order. If the old name is not
                // listed, the new name is appended, unless it is already present.
                currentCats[index] = newCategory
            } else {
                // If old category wasn't found, add new one
                if (!currentCats.contains(newCategory)) {
                    currentCats.add(newCategory)
                }
            }
            // The order has to be saved before updateCategories runs below, because that method
            // reloads it from preferences.
            saveCategoryOrder(currentCats.filter { it != "全部" }) // Save the updated user order

            // 更新所有属于 oldCategory 的衣服项的分类
            val itemsToUpdate = _allClothingItems.value.filter { it.category == oldCategory }
            
            // Updates the cached matching items one by one. The bulk repository call that follows
            // then renames any rows the cache did not have.
            itemsToUpdate.forEach { item ->
                val updatedItem = item.copy(category = newCategory)
                repository.updateClothingItem(updatedItem)
            }
            
            // 同时更新数据库中的所有衣物分类（确保数据一致性）
            repository.updateCategoryAsync(oldCategory, newCategory)
            
            // 更新当前选中的分类
            if (_selectedCategory.value == oldCategory) {
                // Keeps the import target pointing at the renamed category.
                _selectedCategory.value = newCategory
            }

            // 如果当前过滤的是被修改的分类，更新过滤器
            if (_currentCategoryFilter.value == oldCategory) {
                // Keeps the active filter on the renamed category, so the list does not suddenly
                // empty.
                filterByCategory(newCategory)
            }
            
            // updateCategories will handle showing/hiding "未分类" based on actual items
            updateCategories(_allClothingItems.value)
        }
    }
    
    // 添加分类
    fun addCategory(category: String) {
        viewModelScope.launch {
             println("addCategory called with: $category")
            // "全部" and "未分类" are reserved; this method never adds them, and blank names are
            // rejected too.
            if (category.isBlank() || category == "全部" || category == "未分类") return@launch // Prevent adding blank or reserved categories via this method

            // toMutableSet keeps insertion order, so the saved order is the current tab order with
            // the new name at the end.
            val currentCats = _categories.value.toMutableSet() // Use Set for easier add/check
            // add returns false for a duplicate, in which case nothing is saved and nothing is
            // rebuilt.
            if (currentCats.add(category)) { // Adds only if not already present
                 println("Successfully added category: $category")
                 // 保存更新后的用户顺序 (excluding "全部")
                 saveCategoryOrder(currentCats.filter { it != "全部" })
                 
                 val newDisplayList = mutableListOf<String>().apply {
                     // 确保 "全部" 在第一位
                     if (currentCats.contains("全部")) {
                         add("全部")
                     }
                     // 添加其他用户定义的分类，并保持其相对顺序 (LinkedHashSet does this)
                     currentCats.filter { it != "全部" && it != category }.forEach { add(it) }
                     // 添加新分类
                     add(category)
                     // 重新添加 "全部" 如果它不在第一位
                     if (!contains("全部") && currentCats.contains("全部")) {
                         add(0, "全部") 
                     }
                 }
                 println("New display list before calling updateCategories: $newDisplayList")
                 // updateCategories 会从 SharedPreferences 重新加载顺序，
                 // 并根据 allClothingItems 的实际情况（包括是否存在未分类项）构建最终列表
                 updateCategories(_allClothingItems.value)
            } else {
                println("Category already exists: $category")
            }
        }
    }


    /**
     * 更新选中的季节筛选
     * @param newSelectedSeasons 新的季节筛选集合
     */
    fun updateSelectedSeasons(newSelectedSeasons: Set<Season>) {
        // 直接更新 StateFlow 的值
        _selectedSeasonsFilter.value = newSelectedSeasons
        // 筛选会自动通过 filteredClothingItems 触发更新
    }

    // Method to update sort criteria AND order
    fun updateSortOption(criteria: SortCriteria, order: SortOrder) {
        // Both values are set one after the other. Each assignment can trigger its own
        // recomputation of the filtered list.
        _currentSortCriteria.value = criteria
        _currentSortOrder.value = order
    }

    // Method to update the search query
    fun updateSearchQuery(query: String) {
        // The raw text is stored here; trimming and lowercasing happen only in combineFilters.
        _searchQuery.value = query
    }

    /**
     * 异步更新衣物项（使用异步缩略图生成）
     */
    fun updateClothingItemAsync(item: ClothingItem) {
        android.util.Log.d("ClosetViewModel", "updateClothingItemAsync - 开始更新衣物: ${item.id}, 标签: ${item.tags}")
        
        // Like updateClothingItem, this returns before the write completes.
        viewModelScope.launch {
            // 更新数据库
            runUpdateClothingItemAsync(item)

            // StateFlow 会通过 repository 的 Flow 自动更新
        }
    }

    /**
     * 加载衣物图片（JPEG格式）
     */
    suspend fun loadClothingItemImage(clothingId: UUID): Bitmap? {
        // Returns null when the id is not in the database. Otherwise the repository loads the
        // image from the item's imagePath.
        val item = getClothingItemById(clothingId) ?: return null
        return repository.loadImageAsync(item.imagePath)
    }

    /**
     * 开始迁移流程
     */
    fun startMigration() {
        // Safe to call on every launch: once the completed flag is set, the call only logs and
        // returns.
        viewModelScope.launch {
            performImageMigrationIfNeeded()
        }
    }

    /**
     * 执行图片迁移（如果需要）
     */
    private suspend fun performImageMigrationIfNeeded() {
        // Any exception in any step hides the dialog and clears the progress. The completed flag
        // stays false, so the whole sequence runs again next time.
        try {
            // 检查SharedPreferences中的迁移状态
            val migrationCompleted = sharedPreferences.getBoolean(KEY_IMAGE_MIGRATION_COMPLETED, false)
            
            if (!migrationCompleted) {
                // 显示迁移对话框
                _isMigrationVisible.value = true
                // Counts start at 0 of 0 while the image migration itself reports no progress.
                _migrationProgress.value = MigrationProgress(
                    MigrationStep.IMAGE_MIGRATION,
                    0,
                    0,
                    "正在准备数据迁移..."
                )

                println("Starting image migration...")

                // 1. 执行图片迁移
                val migrationHelper = com.valrera.looklog.data.migration.ImageMigrationHelper(getApplication())
                // Image migration must finish before thumbnails are generated, because the
                // thumbnail step works from the repository data.
                migrationHelper.migrateImages()

                // 2. 初始化缩略图（带进度显示）
                _migrationProgress.value = MigrationProgress(
                    MigrationStep.THUMBNAIL_GENERATION,
                    0,
                    0,
                    "正在生成缩略图..."
                )

                val thumbnailInitializer = com.valrera.looklog.utils.ThumbnailInitializer(
                    getApplication(), repository
                )

                // Called by the initializer as each thumbnail is produced. It replaces the whole
                // progress value each time, so observers see current out of total.
                val thumbnailProgressCallback: (Int, Int) -> Unit = { current, total ->
                    _migrationProgress.value = MigrationProgress(
                        MigrationStep.THUMBNAIL_GENERATION,
                        current,
                        total,
                        "正在生成缩略图..."
                    )
                }

                // The count returned here is shown in the completion message.
                val generatedCount = thumbnailInitializer.initializeThumbnails(thumbnailProgressCallback)

                // 3. 标记迁移完成
                sharedPreferences.edit().putBoolean(KEY_IMAGE_MIGRATION_COMPLETED, true).apply()
                // The helper wrote the new paths through its own database instance
                refreshAllClothingItems()

                // 4. 显示完成状态
                _migrationProgress.value = MigrationProgress(
                    MigrationStep.COMPLETE,
                    generatedCount,
                    generatedCount,
                    "已生成 $generatedCount 个缩略图"
                )

                println("Image migration completed successfully")
            } else {
                println("Image migration already completed, skipping...")
            }
        } catch (e: Exception) {
            // After a failure the completion state is never shown; the dialog simply disappears.
            println("Image migration failed: ${e.message}")
            // 发生异常时清除对话框
            _isMigrationVisible.value = false
            _migrationProgress.value = null
        }
    }

    /**
     * 清理无用图片文件
     */
    fun cleanupUnusedImages() {
        viewModelScope.launch {
            try {
                // Errors are printed and swallowed, so the caller gets no result.
                val migrationHelper = com.valrera.looklog.data.migration.ImageMigrationHelper(getApplication())
                migrationHelper.cleanupUnusedImages()
            } catch (e: Exception) {
                println("Cleanup failed: ${e.message}")
            }
        }
    }
    
    // ========== 调试方法 ==========
    
    /**
     * 调试：检查迁移状态
     */
    fun debugCheckMigrationStatus() {
        viewModelScope.launch {
            try {
                // Each debug method builds its own debugger, prints the report to standard output,
                // and swallows failures.
                val debugger = com.valrera.looklog.utils.ImageMigrationDebugger(getApplication())
                val status = debugger.checkMigrationStatus()
                println("Migration Status Report:")
                println(status)
            } catch (e: Exception) {
                println("Debug check failed: ${e.message}")
            }
        }
    }

    /**
     * 调试：列出所有图片文件
     */
    fun debugListImageFiles() {
        viewModelScope.launch {
            try {
                val debugger = com.valrera.looklog.utils.ImageMigrationDebugger(getApplication())
                val result = debugger.listAllImageFiles()
                println("Image Files Report:")
                println(result)
            } catch (e: Exception) {
                println("Debug list failed: ${e.message}")
            }
        }
    }

    /**
     * 调试：检查备份表状态
     */
    fun debugCheckBackupTable() {
        viewModelScope.launch {
            try {
                val debugger = com.valrera.looklog.utils.ImageMigrationDebugger(getApplication())
                val result = debugger.checkBackupTableStatus()
                println("Backup Table Report:")
                println(result)
            } catch (e: Exception) {
                println("Debug backup check failed: ${e.message}")
            }
        }
    }

    /**
     * 调试：获取图片目录路径
     */
    fun debugGetImageDirectoryPath(): String {
        // Unlike the other debug methods, this one runs synchronously on the caller's thread and
        // can throw to the caller.
        val debugger = com.valrera.looklog.utils.ImageMigrationDebugger(getApplication())
        val path = debugger.getImageDirectoryPath()
        println("Images directory path: $path")
        return path
    }
    
    /**
     * 批量处理待导入的图片
     */
    fun processBatchImagesAsync(
        context: Context,
        remover: RemoveBg,
        selectedCategory: String?,
        note: String,
        purchaseDate: Date?,
        onProgress: (current: Int, total: Int) -> Unit,
        onComplete: (processedCount: Int) -> Unit
    ) {
        // Runs the whole loop on IO. State that the UI reads and the callbacks are switched to the
        // main dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                var processedCount = 0
                // Set from the IO thread; MutableStateFlow accepts writes from any thread.
                _isBatchProcessing.value = true
                
                // The loop starts one past currentImportIndex, so the image at that index is not
                // processed here. Example: with five pending images and index 0, images 1 to 4 are
                // processed.
                val startIndex = _currentImportIndex.value + 1
                val totalImages = _pendingImages.value.size
                
                for (i in startIndex until totalImages) {
                    try {
                        withContext(Dispatchers.Main) {
                            // Lets observers follow which image is being processed.
                            _currentImportIndex.value = i
                        }
                        
                        // 获取图片
                        val imageData = _pendingImages.value.getOrNull(i) ?: run {
                            // getOrNull covers pendingImages being replaced by a shorter list
                            // during the loop. A skipped image gets no progress update.
                            println("第${i + 1}张图片数据为空")
                            continue
                        }
                        
                        val bitmap = android.graphics.BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                        // decodeByteArray returns null for bytes it cannot decode. The continue
                        // skips both the save and the progress update.
                        if (bitmap == null) {
                            println("第${i + 1}张图片解码失败")
                            continue
                        }
                        
                        // 去除背景
                        var processedBitmap: Bitmap = bitmap
                        try {
                            // If background removal returns null or throws, the original decoded
                            // bitmap is saved instead.
                            processedBitmap = remover.clearBackgroundSync(bitmap) ?: bitmap
                        } catch (e: Exception) {
                            println("背景移除失败: ${e.message}")
                            processedBitmap = bitmap
                        }
                        
                        // 保存图片到文件系统
                        val imageFileManager = com.valrera.looklog.utils.ImageFileManager(context)
                        // A null path means the image was not saved. No item is created, but
                        // progress still advances below.
                        val imagePath = imageFileManager.saveImage(processedBitmap)

                        // New items get price 0, zero wears and only ALL_SEASON, so they show in
                        // the closet only while ALL_SEASON is selected in the season filter.
                        if (imagePath != null) {
                            // 创建衣物项 (使用默认值)
                            val newItem = ClothingItem(
                                id = UUID.randomUUID(),
                                category = selectedCategory ?: "未分类",
                                price = 0.0, // 默认价格
                                wearCount = 0, // 默认穿着次数
                                imagePath = imagePath, // JPEG文件路径
                                dateAdded = Date(),
                                purchaseDate = purchaseDate,
                                seasons = setOf(Season.ALL_SEASON), // 默认为四季皆宜
                                note = note.ifBlank { null } // 如果备注为空，设为null
                            )

                            // 添加到仓库（在主线程）
                            withContext(Dispatchers.Main) {
                                // addClothingItem launches its own coroutine, so the insert is not
                                // awaited before the next image starts.
                                addClothingItem(newItem)
                            }
                            
                            // Counts only images whose file was saved and whose item was handed to
                            // addClothingItem.
                            processedCount++
                            println("成功处理第${i + 1}张图片，总数：$totalImages")
                        } else {
                            println("保存图片失败: 第${i + 1}张")
                        }
                        
                        // 更新进度
                        withContext(Dispatchers.Main) {
                            // Progress is the 1-based position. Example: i = 3 of 5 images reports
                            // 4 and 5.
                            _batchProcessingProgress.value = i + 1
                            onProgress(i + 1, totalImages)
                        }
                        
                    } catch (e: Exception) {
                        // A failure on one image is logged and the loop moves on. Only the stored
                        // progress is updated, and onProgress is not called.
                        println("处理第${i + 1}张图片失败: ${e.message}")
                        e.printStackTrace()
                        // 继续处理下一张，不中断整个流程
                        
                        withContext(Dispatchers.Main) {
                            _batchProcessingProgress.value = i + 1
                        }
                    }
                }
                
                // 处理完成
                withContext(Dispatchers.Main) {
                    // Normal exit: clears the queue, resets the index, sets progress to 100 and
                    // reports how many items were created.
                    _isBatchProcessing.value = false
                    _pendingImages.value = emptyList()
                    _currentImportIndex.value = 0
                    _batchProcessingProgress.value = 100
                    onComplete(processedCount)
                }
                
            } catch (e: Exception) {
                // Only a failure outside the per-image try reaches here. It reports 0 created
                // items, even if some were already added.
                println("批量处理失败: ${e.message}")
                withContext(Dispatchers.Main) {
                    _isBatchProcessing.value = false
                    onComplete(0)
                }
            }
        }
    }

    /**
     * 隐藏迁移对话框
     */
    fun dismissMigrationDialog() {
        // Also used by restartApp. It does not touch the completed flag.
        _isMigrationVisible.value = false
        _migrationProgress.value = null
    }

    /**
     * 重新启动应用
     */
    fun restartApp() {
        // 这里可以添加重新启动应用的逻辑
        // 但在Android中通常不需要手动重启
        dismissMigrationDialog()
    }
    
    // ==================== 标签管理方法 ====================
    
    // 创建标签
    fun createTag(tag: TagEntity, onResult: (Result<TagEntity>) -> Unit) {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so these Result callbacks arrive on the
            // main thread.
            onResult(tagRepository.createTag(tag))
        }
    }
    
    // 更新标签
    fun updateTag(tag: TagEntity, onResult: (Result<TagEntity>) -> Unit) {
        viewModelScope.launch {
            onResult(tagRepository.updateTag(tag))
        }
    }
    
    // 删除标签
    fun deleteTag(tagId: UUID, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            onResult(tagRepository.deleteTag(tagId))
        }
    }
    
    /**
     * 单独更新标签排序 - 只更新标签本身的displayOrder
     */
    fun updateTagsOrder(tags: List<TagEntity>, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                // 更新每个标签的displayOrder
                tags.forEachIndexed { index, tag ->
                    val updatedTag = tag.copy(
                        sortOrder = index,
                        updatedAt = Date()
                    )
                    // Each tag's sortOrder becomes its index in the given list, so the first tag
                    // gets 0. Each tag's updatedAt is set to the current time.
                    tagRepository.updateTag(updatedTag)
                }
                onResult(Result.success(Unit))
            } catch (e: Exception) {
                onResult(Result.failure(e))
            }
        }
    }
    
    // 为衣物添加标签
    fun addTagsToClothing(clothingId: UUID, tagIds: List<UUID>) {
        viewModelScope.launch {
            try {
                // These three methods write only the tag-relation table. Unlike
                // addTagsToClothings, they do not refresh the item cache.
                tagRepository.addTagsToClothing(clothingId, tagIds)
                // 标签更改已保存到标签关系表
            } catch (e: Exception) {
                println("添加标签失败: ${e.message}")
            }
        }
    }
    
    // 从衣物中移除标签
    fun removeTagsFromClothing(clothingId: UUID, tagIds: List<UUID>) {
        viewModelScope.launch {
            try {
                tagRepository.removeTagsFromClothing(clothingId, tagIds)
                // 标签更改已保存到标签关系表
            } catch (e: Exception) {
                println("移除标签失败: ${e.message}")
            }
        }
    }
    
    // 更新衣物的标签
    fun updateClothingTags(clothingId: UUID, tagIds: List<UUID>) {
        viewModelScope.launch {
            try {
                tagRepository.updateClothingTags(clothingId, tagIds)
                // 标签更改已保存到标签关系表
            } catch (e: Exception) {
                println("更新标签失败: ${e.message}")
            }
        }
    }

    // 批量为衣物添加标签
    fun addTagsToClothings(clothingIds: List<UUID>, tagIds: List<UUID>) {
        viewModelScope.launch {
            // Each item is handled on its own, so one failure does not stop tags from being added
            // to the rest.
            clothingIds.forEach { clothingId ->
                try {
                    // 去除重复的标签ID
                    val cleanedTagIds = tagIds.distinct()

                    // 逐个为每件衣物添加标签
                    tagRepository.addTagsToClothing(clothingId, cleanedTagIds)
                } catch (e: Exception) {
                    println("Failed to add tags to clothing $clothingId: ${e.message}")
                }
            }
            // The item list is read from clothing_items only, so new tag links show after a re-read
            refreshAllClothingItems()
        }
    }
   /**
     * 刷新所有衣物项列表，用于标签更改后刷新UI
     */
    fun refreshAllClothingItems() {
        viewModelScope.launch {
            // Takes a single emission from the repository and overwrites the cache. Later
            // emissions still arrive through the collector started in init.
            try {
                // 重新获取所有衣物项
                _allClothingItems.value = repository.allClothingItems.first()
            } catch (e: Exception) {
                println("刷新衣物列表失败: ${e.message}")
            }
        }
    }
    
    // 获取衣物的标签
    suspend fun getTagsForClothing(clothingId: UUID): List<TagEntity> {
        return tagRepository.getTagsForClothing(clothingId)
    }
    
    
    // 切换标签筛选
    fun toggleTagFilter(tagId: UUID) {
        // A copy is mutated and assigned. Mutating the current set in place and assigning it back
        // would compare equal to the old value, and StateFlow would not emit.
        val currentTags = _selectedTagsFilter.value.toMutableSet()
        if (currentTags.contains(tagId)) {
            currentTags.remove(tagId)
        } else {
            currentTags.add(tagId)
        }
        _selectedTagsFilter.value = currentTags
    }
    
    // 清除标签筛选
    fun clearTagFilter() {
        _selectedTagsFilter.value = emptySet()
    }
    
    // 设置标签筛选模式
    fun setTagFilterMode(mode: TagFilterMode) {
        _tagFilterMode.value = mode
    }
    
    // 设置标签筛选集合
    fun setTagFilter(tags: Set<UUID>) {
        _selectedTagsFilter.value = tags
    }
    
    // 搜索标签
    fun searchTags(query: String): StateFlow<List<TagEntity>> {
        // Like getCategoryTags, each call creates a new Lazily-started flow that lives until the
        // ViewModel is cleared.
        return tagRepository.searchTags(query).stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    }
    
    // ==================== 标签组管理方法 ====================
    
    // 创建标签组
    fun createTagGroup(tagGroup: TagGroupEntity, onResult: (Result<TagGroupEntity>) -> Unit) {
        viewModelScope.launch {
            // The callback receives the repository's Result unchanged, on the main thread.
            onResult(tagRepository.createTagGroup(tagGroup))
        }
    }
    
    // 更新标签组
    fun updateTagGroup(tagGroup: TagGroupEntity, onResult: (Result<TagGroupEntity>) -> Unit) {
        viewModelScope.launch {
            onResult(tagRepository.updateTagGroup(tagGroup))
        }
    }
    
    // 删除标签组
    fun deleteTagGroup(groupId: UUID, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            onResult(tagRepository.deleteTagGroup(groupId))
        }
    }
    
    /**
     * 单独更新标签组排序 - 只更新标签组本身的displayOrder
     */
    fun updateTagGroupsOrder(groups: List<TagGroupEntity>, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            try {
                // 更新每个标签组的displayOrder
                groups.forEachIndexed { index, group ->
                    val updatedGroup = group.copy(
                        sortOrder = index
                    )
                    // Groups are numbered by list position, starting at 0. Unlike updateTagsOrder,
                    // no timestamp is changed.
                    tagRepository.updateTagGroup(updatedGroup)
                }
                onResult(Result.success(Unit))
            } catch (e: Exception) {
                onResult(Result.failure(e))
            }
        }
    }
    
    // 根据标签组ID获取标签
    suspend fun getTagsByGroupId(groupId: UUID): List<TagEntity> {
        return tagRepository.getTagsByGroupId(groupId)
    }
    
    // 获取未分组的标签
    suspend fun getUngroupedTags(): List<TagEntity> {
        return tagRepository.getUngroupedTags()
    }

    // ==================== 分类、标签与标签组管理界面调用 ====================

    fun editCategory(oldCategory: String, newCategory: String) = updateCategory(oldCategory, newCategory)

    fun persistCategoryOrderUpdate(newOrder: List<String>) = updateCategoryOrder(newOrder)

    fun onReorderFinished(newOrder: List<String>) = updateCategoryOrder(newOrder)

    /**
     * Wrappers for the management screens. The callbacks ignore results, and deleteTagGroup here
     * takes an entity and passes its id.
     */
    fun updateTagGroupOrder(groups: List<TagGroupEntity>) = updateTagGroupsOrder(groups) { }

    fun deleteTagGroup(group: TagGroupEntity) = deleteTagGroup(group.id) { }

    // ==================== 衣橱页的季节筛选与排序 ====================

    // 选择排序方式：再次选择当前方式时切换升降序，换成新方式时从降序开始
    fun requestSortChange(criteria: SortCriteria) {
        // Example: PRICE descending becomes PRICE ascending when PRICE is picked again. Picking
        // WEAR_COUNT next gives WEAR_COUNT descending.
        if (criteria == _currentSortCriteria.value) {
            val flipped = if (_currentSortOrder.value == SortOrder.ASCENDING) SortOrder.DESCENDING else SortOrder.ASCENDING
            updateSortOption(criteria, flipped)
        } else {
            updateSortOption(criteria, SortOrder.DESCENDING)
        }
    }

    // 切换一个季节；null 是"不限季节"一项，即四季皆宜的衣物
    fun toggleSeasonSelection(season: Season?) {
        // Example: with all seasons selected, toggling SUMMER removes it; toggling it again adds
        // it back.
        val target = season ?: Season.ALL_SEASON
        val current = _selectedSeasonsFilter.value
        updateSelectedSeasons(if (target in current) current - target else current + target)
    }

    // 选中全部季节
    fun selectAllSeasons() {
        // Restores the initial filter, which includes ALL_SEASON.
        updateSelectedSeasons(Season.values().toSet())
    }

    // ==================== 添加衣物 ====================

    /**
     * 保存添加衣物页的新衣物：图片（及缩略图）与表单的所有字段；未选季节即四季皆宜，价格无法解析即 0。
     * 保存后默认返回上一页。
     */
    fun saveClothingItem(
        bitmap: Bitmap,
        isClothes: Boolean,
        navController: androidx.navigation.NavController,
        settings: com.valrera.looklog.ui.screens.ClothingItemSettings,
        price: Double? = null,
        wearCount: Int = 0,
        note: String? = null,
        seasons: List<Season> = emptyList(),
        tagIds: List<UUID> = emptyList(),
        purchaseDate: Date? = null,
        onSaved: () -> Unit = { navController.popBackStack() }
    ) {
        // A null price becomes 0.0 and an empty season list becomes {ALL_SEASON}. The bitmap goes
        // in as imageData, and the repository's asynchronous add handles storing it.
        addClothingItem(
            ClothingItem(
                category = settings.categoryName, price = price ?: 0.0, wearCount = wearCount, imageData = bitmap,
                purchaseDate = purchaseDate, tags = tagIds.toMutableSet(),
                seasons = seasons.toSet().ifEmpty { setOf(Season.ALL_SEASON) }, note = note
            )
        )
        // onSaved runs right after the add is launched, not after the insert completes.
        onSaved()
    }

    // 批量导入：保存当前图片后交出下一张；全部处理完后返回衣橱
    fun saveClothingItemAndNext(
        bitmap: Bitmap, isClothes: Boolean, navController: androidx.navigation.NavController, settings: com.valrera.looklog.ui.screens.ClothingItemSettings,
        price: Double?, wearCount: Int, note: String?, seasons: List<Season>, tagIds: List<UUID>, purchaseDate: Date?,
        onNext: (Bitmap?) -> Unit
    ) = saveClothingItem(bitmap, isClothes, navController, settings, price, wearCount, note, seasons, tagIds, purchaseDate) {
        // moveToNextImage clears the queue when it runs out, so returning to the previous screen
        // happens only after the last image is saved.
        if (moveToNextImage()) onNext(getCurrentPendingImageAsBitmap(getApplication())) else navController.popBackStack()
    }

    // 批量导入：跳过当前图片，交出下一张（没有下一张时为 null）
    fun skipCurrentImageAndNext(context: Context, onNext: (Bitmap?) -> Unit) =
        onNext(if (moveToNextImage()) getCurrentPendingImageAsBitmap(context) else null)

    /**
     * Same reserved-name and duplicate rules as addCategory.
     */
    fun createCategory(category: String) = addCategory(category)

    // 按名称创建全局标签，回调新标签（失败时为 null）
    fun createTag(name: String, onResult: (TagEntity?) -> Unit) =
        createTag(TagEntity(name = name, scope = com.valrera.looklog.data.entities.TagScope.GLOBAL)) { onResult(it.getOrNull()) }
}
