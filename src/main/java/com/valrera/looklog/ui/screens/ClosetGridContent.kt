/*
 * Builds the closet screen's lazy grid as a function applied to a LazyGridScope. It first adds
 * full-width rows for the header, search, filters, an optional backup hint, the category bar and a
 * spacer, and then adds either an empty-state row or sectioned item cells. Every value is read
 * from the State holders at call time, so those values decide which rows and sections exist. The
 * MutableState holders are passed to the child composables. With tag grouping active, items are
 * split into one section per tag plus an untagged section; otherwise one section covers the whole
 * current list.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagGroupEntity
import com.valrera.looklog.data.entities.TagScope
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import com.valrera.looklog.model.SortCriteria
import com.valrera.looklog.model.SortOrder
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

// Content of the closet grid: header rows, filters, then one section per tag or category.
internal class ClosetGridContent(
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedIds: SnapshotStateList<UUID>,
    private val isSearchVisible: MutableState<Boolean>,
    private val viewModel: ClosetViewModel,
    private val searchQuery: State<String>,
    private val isDarkTheme: Boolean,
    private val searchFocusRequester: FocusRequester,
    private val clothingItems: State<List<ClothingItem>>,
    private val showTagSheet: MutableState<Boolean>,
    private val isListMode: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val showSeasonMenu: MutableState<Boolean>,
    private val seasonsDisplayList: List<SeasonDisplayInfo>,
    private val selectedSeasonEnums: State<Set<Season>>,
    private val groupByTags: State<Boolean>,
    private val selectedTagsFilter: State<Set<UUID>>,
    private val showSortMenu: MutableState<Boolean>,
    private val sortOptions: List<SortMenuOption>,
    private val currentSortCriteria: State<SortCriteria>,
    private val currentSortOrder: State<SortOrder>,
    private val allClothingItems: State<List<ClothingItem>>,
    private val hasDismissedBackupHint: State<Boolean>,
    private val onManageCategories: () -> Unit,
    private val categories: State<List<String>>,
    private val currentCategoryFilter: State<String?>,
    private val allTags: State<List<TagEntity>>,
    private val allTagGroups: State<List<TagGroupEntity>>,
    private val onClothingClick: (com.valrera.looklog.model.ClothingItem) -> Unit,
) : ((LazyGridScope) -> Unit) {
    // Each fixed row spans maxLineSpan, so it fills a whole grid line whatever the column count,
    // and the rows appear in the order they are added.
    override fun invoke(lazyGrid: LazyGridScope) {
        lazyGrid.item(span = { GridItemSpan(maxLineSpan) }) {
            ClosetHeaderContent(
                isSelectionMode = isSelectionMode,
                selectedIds = selectedIds,
                isSearchVisible = isSearchVisible,
                viewModel = viewModel,
                searchQuery = searchQuery,
                isDarkTheme = isDarkTheme
            )
        }
    
        lazyGrid.item(span = { GridItemSpan(maxLineSpan) }) {
            ClosetSearchContent(isSearchVisible, searchFocusRequester, searchQuery, viewModel)
        }
    
        lazyGrid.item(span = { GridItemSpan(maxLineSpan) }) {
            ClosetFilterContent(
                clothingItems, showTagSheet, isListMode, scope, context,
                isDarkTheme, showSeasonMenu, seasonsDisplayList, selectedSeasonEnums, viewModel,
                groupByTags, selectedTagsFilter, showSortMenu, sortOptions,
                currentSortCriteria, currentSortOrder
            )
        }
    
        // Backup hint only once the closet holds more than 20 items and it was not dismissed
        if (allClothingItems.value.size > 20 && !hasDismissedBackupHint.value) {
            lazyGrid.item(span = { GridItemSpan(maxLineSpan) }) {
                ClosetBackupHintContent(scope, context)
            }
        }
    
        lazyGrid.item(span = { GridItemSpan(maxLineSpan) }) {
            ClosetCategoryContent(
                isDarkTheme,
                onManageCategories,
                categories,
                currentCategoryFilter,
                viewModel
            )
        }
    
        lazyGrid.item(span = { GridItemSpan(maxLineSpan) }) {
            Spacer(modifier = Modifier.height(4.dp))
        }
    
        // The check uses clothingItems, not allClothingItems, so a list that becomes empty while
        // the closet still holds items also shows the empty row instead of sections.
        if (clothingItems.value.isEmpty()) {
            lazyGrid.item(span = { GridItemSpan(maxLineSpan) }) {
                ClosetEmptyContent(
                    searchQuery = searchQuery,
                    allClothingItems = allClothingItems,
                    currentCategoryFilter = currentCategoryFilter
                )
            }
        } else {
            // If grouping is requested but no tags exist at all, this falls back to category
            // sectioning rather than producing only an untagged section.
            val isActuallyGroupByTags = groupByTags.value && allTags.value.isNotEmpty()
            val activeSections = if (isActuallyGroupByTags) {
                val globalUngroupedTags = allTags.value
                    .filter { it.scope == TagScope.GLOBAL && it.groupId == null }
                    .sortedBy { it.sortOrder }
                // Groups are ordered by their sortOrder, and each group's tags by theirs. A tag
                // whose groupId matches no group in allTagGroups is left out here.
                val groupedTags = allTagGroups.value
                    .sortedBy { it.sortOrder }
                    .flatMap { group ->
                        allTags.value
                            .filter { it.groupId == group.id }
                            .sortedBy { it.sortOrder }
                    }
                val categoryTags = allTags.value
                    .filter { it.scope == TagScope.CATEGORY }
                    .sortedBy { it.sortOrder }
                    .let { all ->
                        val curCat = currentCategoryFilter.value
                        // A concrete category keeps only the category tags whose categoryIds
                        // contain it. A null or "全部" filter keeps every category tag, deduplicated
                        // by id.
                        if (curCat != null && curCat != "全部") {
                            all.filter { tag ->
                                tag.categoryIds?.contains(curCat) == true
                            }
                        } else {
                            all.distinctBy { it.id }
                        }
                    }
                // The order is ungrouped global tags, then grouped tags, then category tags. A
                // non-empty selectedTagsFilter narrows this list but keeps its order.
                val orderedFilteredTags = (globalUngroupedTags + groupedTags + categoryTags).let { all ->
                    if (selectedTagsFilter.value.isNotEmpty()) {
                        all.filter { selectedTagsFilter.value.contains(it.id) }
                    } else all
                }
                // A tag with no matching items yields no section. Example: with tags A and B and
                // items x{A}, y{A,B} and z{}, the sections are A[x,y], B[y] and untagged[z].
                val tagSections = orderedFilteredTags.mapNotNull { tag ->
                    val itemsInThisTag = clothingItems.value.filter {
                        it.tags.contains(tag.id)
                    }
                    if (itemsInThisTag.isNotEmpty()) {
                        Section(tag.name, "tag_${tag.id}", itemsInThisTag)
                    } else null
                }
                // Only items with an empty tags list count as untagged. An item whose tags all
                // fall outside orderedFilteredTags appears in no section.
                val untaggedItems = clothingItems.value.filter { it.tags.isEmpty() }
                val untaggedSection = if (untaggedItems.isNotEmpty()) Section(
                    "未标记",
                    "tag_untagged",
                    untaggedItems
                ) else null
                // The untagged section, when present, is always placed last.
                tagSections + listOfNotNull(untaggedSection)
            } else {
                // Without tag grouping there is exactly one section, holding every item in
                // clothingItems and titled with the category or "全部".
                val curCat = currentCategoryFilter.value
                if (curCat != null && curCat != "全部") {
                    listOf(Section(curCat, "category_$curCat", clothingItems.value))
                } else {
                    listOf(Section("全部", "category_all", clothingItems.value))
                }
            }
    
            // The header is hidden only for the lone "全部" section. A specific category such as "X"
            // still gets its "X" header, and tag mode always shows headers.
            val hideGlobalHeader =
                !isActuallyGroupByTags && activeSections.size == 1 && activeSections.firstOrNull()?.title == "全部"
    
            activeSections.forEachIndexed { sIndex, section ->
                if (!hideGlobalHeader || sIndex != 0) {
                    // Lazy grid keys must be unique. The "header_grid_" prefix keeps header keys
                    // apart from item keys, which start with the bare groupKey.
                    lazyGrid.item(
                        key = "header_grid_${section.groupKey}",
                        span = { GridItemSpan(maxLineSpan) }
                    ) {
                        ClosetSectionHeaderContent(section)
                    }
                }
    
                // The key joins the section key and the item id, so an item listed under several
                // tags gets a distinct key in each section.
                lazyGrid.items(
                    items = section.items,
                    key = { item -> "${section.groupKey}_${item.id}" }
                ) { item ->
                    ClosetItemContent(
                        item, selectedIds,
                        onClothingClick, viewModel, isSelectionMode
                    )
                }
            }
        }
    }

}
