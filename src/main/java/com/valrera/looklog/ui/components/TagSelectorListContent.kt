/*
 * Turns a filtered tag list into the rows of a lazy list, one header row and one grid row per
 * non-empty section. Tags with a group come first, one section per group, in the order the groups
 * first appear. Ungrouped tags follow: non-CATEGORY tags go under a default header, and CATEGORY
 * tags go into per-category sections. Category tags that match no known category name get a
 * catch-all section, which appears only when no single category is selected. An empty input yields
 * a lone placeholder row. Selection state and the toggle callback are passed unchanged to every
 * grid.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight.Companion.Medium
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagGroupEntity
import com.valrera.looklog.data.entities.TagScope
import com.valrera.looklog.ui.theme.OnSurfaceVariant
import com.valrera.looklog.ui.theme.PrimaryBlue
import java.util.UUID

/**
 * Builds the rows of a lazy list of selectable tags, one header item and one tag item per
 * non-empty section. dirty is not used by the tag grids.
 */
class TagSelectorListContent(
    private val filteredTags: List<TagEntity>,
    private val currentCategory: String?,
    private val mergedCategoryNames: List<String>,
    private val availableTagGroups: List<TagGroupEntity>,
    private val selectedTags: Set<UUID>,
    private val onTagToggle: (UUID) -> Unit,
    private val dirty: Int
) : (LazyListScope) -> Unit {
    /**
     * Rows are emitted in a fixed order: group sections, default tags, category sections, the
     * catch-all section, and finally the empty placeholder.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // groupBy keeps keys in order of first appearance and tags in input order, so section
        // order follows filteredTags.
        val tagsByGroup = filteredTags.groupBy { it.groupId }
        val nonNullTagGroups = tagsByGroup.filterNot { it.key == null }
        nonNullTagGroups.forEach { (groupId, tagsInGroup) ->
            if (tagsInGroup.isNotEmpty() && groupId != null) {
                // If a groupId has no matching TagGroupEntity, the section is still shown, under
                // the placeholder name "未知标签组".
                val groupInfo = availableTagGroups.find { it.id == groupId }
                val groupName = groupInfo?.name ?: "未知标签组"
                lazyColumn.item {
                    GroupNameHeader(groupName = groupName)
                }
                lazyColumn.item {
                    GroupTagGrid(
                        tagsInGroup,
                        selectedTags,
                        onTagToggle,
                    )
                }
            }
        }
        // The null key collects every tag without a group; when there is none, the later sections
        // see an empty list and emit nothing.
        val ungroupedTags = tagsByGroup[null] ?: emptyList()
        // Ungrouped tags with a scope other than CATEGORY (GLOBAL and GROUP_SCOPED) are listed as
        // default tags.
        val globalTags = ungroupedTags.filter { it.scope != TagScope.CATEGORY }
        val categoryTags = ungroupedTags.filter { it.scope == TagScope.CATEGORY }
        if (globalTags.isNotEmpty()) {
            lazyColumn.item {
                Text(
                    text = "默认标签",
                    style = MaterialTheme.typography.headlineMedium.merge(
                        TextStyle(
                            color = PrimaryBlue,
                            fontSize = 14.sp,
                            fontWeight = Medium
                        )
                    ),
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
            lazyColumn.item {
                GlobalTagGrid(
                    globalTags,
                    selectedTags,
                    onTagToggle,
                )
            }
        }
        if (categoryTags.isNotEmpty()) {
            // A blank category or the literal "全部" becomes null, which means no single category is
            // selected.
            val currentCategorySelection = currentCategory?.takeIf {
                it.isNotBlank() && it != "全部"
            }
            // For example, "全部" or null gives one candidate section per entry of
            // mergedCategoryNames, while any other non-blank name gives just that one section.
            val categoriesToShow = if (currentCategorySelection != null) {
                listOf(currentCategorySelection)
            } else {
                mergedCategoryNames
            }
            // Matching uses exact string containment on categoryIds, so a tag listed under two
            // shown categories appears in both sections.
            categoriesToShow.forEach { categoryName ->
                val tagsInCategory = categoryTags.filter { tag ->
                    tag.categoryIds?.contains(categoryName) == true
                }
                if (tagsInCategory.isNotEmpty()) {
                    lazyColumn.item {
                        CategoryNameHeader(cat = categoryName)
                    }
                    lazyColumn.item {
                        CategoryTagGrid(
                            tagsInCategory,
                            selectedTags,
                            onTagToggle,
                        )
                    }
                }
            }
            // The catch-all section appears only when every category is shown. With one category
            // selected, category tags outside it get no row.
            if (currentCategorySelection == null) {
                // Category tags without any category, or whose categories match none of the known names
                val tagsWithoutMatchingCategory = categoryTags.filter { tag ->
                    tag.categoryIds.isNullOrEmpty() || !(tag.categoryIds.any {
                        // For example, a tag whose categoryIds is ["X"] lands here when "X" is
                        // missing from mergedCategoryNames. A null or empty categoryIds lands here
                        // too.
                        it in mergedCategoryNames
                    })
                }
                if (tagsWithoutMatchingCategory.isNotEmpty()) {
                    lazyColumn.item {
                        Text(
                            text = "其他分区标签",
                            style = MaterialTheme.typography.headlineMedium.merge(
                                TextStyle(
                                    color = OnSurfaceVariant,
                                    fontSize = 14.sp,
                                    fontWeight = Medium
                                )
                            ),
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
                    lazyColumn.item {
                        OthersTagGrid(
                            tagsWithoutMatchingCategory,
                            selectedTags,
                            onTagToggle,
                        )
                    }
                }
            }
        }
        // This checks the input list, not the rows emitted above. If filteredTags is non-empty but
        // every tag was filtered out of the sections, no rows and no placeholder are shown.
        if (filteredTags.isEmpty()) {
            lazyColumn.item {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "没有可用标签",
                        style = MaterialTheme.typography.headlineMedium.merge(
                            TextStyle(
                                color = OnSurfaceVariant,
                                fontSize = 14.sp
                            )
                        ),
                        modifier = Modifier.padding(vertical = 32.dp)
                    )
                }
            }
        }
    }
}
