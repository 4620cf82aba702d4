/*
 * Builds the closet screen's lazy list as a function applied to a LazyListScope. The list holds a
 * header, search, controls, an optional backup hint and a category row, then either an empty-state
 * item or sectioned clothing rows. The state holders are read inside invoke, so the list's shape
 * is recomputed each time the builder runs. Selection, preview and menu flags are passed down to
 * the item composables that change them. Sections come from tag grouping or from the current
 * category filter, and each section emits a keyed header, its item rows and a trailing spacer.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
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
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/**
 * Implements Function1 so that an instance can be passed wherever a LazyListScope builder lambda
 * is expected.
 */
internal class ClosetLazyColumnContent(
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
    private val selectedClothingItem: MutableState<ClothingItem?>,
    private val showImagePreview: MutableState<Boolean>,
    private val onClothingClick: (ClothingItem) -> Unit,
) : Function1<LazyListScope, Unit> {
  override fun invoke(lazyListScope: LazyListScope) {
    lazyListScope.item { ClosetHeaderContent(isSelectionMode, selectedIds, isSearchVisible, viewModel, searchQuery, isDarkTheme) }
    lazyListScope.item { ClosetSearchContent(isSearchVisible, searchFocusRequester, searchQuery, viewModel) }
    lazyListScope.item { ClosetScreenItemContent(clothingItems, showTagSheet, isListMode, scope, context, isDarkTheme, showSeasonMenu, seasonsDisplayList, selectedSeasonEnums, viewModel, groupByTags, selectedTagsFilter, showSortMenu, sortOptions, currentSortCriteria, currentSortOrder)(this) }
    // The count comes from allClothingItems, not from the filtered list, so 21 stored items show
    // the hint even when a filter leaves only one visible, unless it was dismissed.
    val showBackupHint = allClothingItems.value.size > 20 && !hasDismissedBackupHint.value
    if (showBackupHint) {
      lazyListScope.item { ClosetBackupHintContent(scope, context) }
    }
    lazyListScope.item { ClosetCategoryRowItem(isDarkTheme, onManageCategories, categories, currentCategoryFilter, viewModel) }
    lazyListScope.item { Spacer(modifier = Modifier.height(4.dp)) }
    // If grouping is switched on but no tags exist, the layout falls back to category sections, so
    // the flag alone does not decide the layout.
    val isActuallyGroupByTags = groupByTags.value && allTags.value.isNotEmpty()
    if (clothingItems.value.isEmpty()) {
      lazyListScope.item { ClosetEmptyContent(searchQuery, allClothingItems, currentCategoryFilter) }
    } else {
      val activeSections = if (isActuallyGroupByTags) {
        // Tags are ordered as global tags with no group, then each group's tags in group sort
        // order, then category-scoped tags.
        val globalUngrouped = allTags.value.filter { it.scope == TagScope.GLOBAL && it.groupId == null }.sortedWith(TagSortOrderComparator())
        val sortedGroups = allTagGroups.value.sortedWith(compareBy(SortOrderKeySelector))
        val groupedTags = sortedGroups.flatMap { g -> allTags.value.filter { t -> t.groupId == g.id }.sortedWith(TagSortOrderComparator()) }
        val categoryTagsAll = allTags.value.filter { it.scope == TagScope.CATEGORY }.sortedWith(TagSortOrderComparator())
        val curCatForTags = currentCategoryFilter.value
        // "全部" is handled like a null filter: every category tag is kept, deduplicated by id.
        val categoryTags = if (curCatForTags != null && curCatForTags != "全部") {
          categoryTagsAll.filter { tag -> tag.categoryIds?.contains(curCatForTags) == true }
        } else {
          categoryTagsAll.distinctBy { it.id }
        }
        val orderedTags = globalUngrouped + groupedTags + categoryTags
        // An empty tag filter means no filtering, so all ordered tags are considered.
        val orderedFilteredTags = if (selectedTagsFilter.value.isNotEmpty()) {
          orderedTags.filter { it.id in selectedTagsFilter.value }
        } else {
          orderedTags
        }
        // An item carrying several tags appears in every matching section, and a tag with no
        // matching items yields no section. An item whose tags all fall outside the filtered tags
        // lands in no section.
        val sections = orderedFilteredTags.mapNotNull { tag ->
          val itemsInThisTag = clothingItems.value.filter { it.tags.contains(tag.id) }
          if (itemsInThisTag.isNotEmpty()) {
            Section(tag.name, "tag_${tag.id}", itemsInThisTag)
          } else {
            null
          }
        }
        // Only items with an empty tag list go here, and this section is always appended last.
        val untaggedItems = clothingItems.value.filter { it.tags.isEmpty() }
        val hasUntaggedItems = untaggedItems.isNotEmpty()
        val untaggedSection = if (hasUntaggedItems) {
          Section("未标记", "tag_untagged", untaggedItems)
        } else {
          null
        }
        if (untaggedSection != null) sections + untaggedSection else sections
      } else {
        val curCat = currentCategoryFilter.value
        if (curCat != null && curCat != "全部") {
          listOf(Section(curCat, "category_${curCat}", clothingItems.value))
        } else {
          listOf(Section("全部", "category_all", clothingItems.value))
        }
      }
      // The header is hidden only in category mode with the single "全部" section. For example, a
      // null category filter gives one "全部" section with no header, while a category "x" still
      // shows its header.
      val hideGlobalHeader = !isActuallyGroupByTags && activeSections.size == 1 && activeSections.firstOrNull()?.title == "全部"
      activeSections.forEachIndexed { sectionIndex, section ->
        if (!hideGlobalHeader || sectionIndex != 0) {
          // Header keys come from groupKey, which is prefixed "tag_" or "category_", so tag and
          // category sections cannot collide.
          lazyListScope.item(key = "header_${section.groupKey}") { ClosetSectionHeaderContent(section) }
        }
        // The item keys are built from both the section and its item list, and the rows look up
        // items by index in section.items.
        lazyListScope.items(count = section.items.size, key = ItemKeyAtIndex(ClosetSectionItemKey(section), section.items), contentType = ItemContentTypeAtIndex(NullItemKey, section.items)) { index -> ClosetListItemContent(section.items[index], selectedClothingItem, showImagePreview, selectedIds, onClothingClick, viewModel, isSelectionMode) }
        lazyListScope.item { Spacer(modifier = Modifier.height(8.dp)) }
      }
    }
  }
}
