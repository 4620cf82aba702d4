/*
 * Renders the tag-picking UI: chips for the current selection, plus buttons that open a selection
 * dialog or ask the parent to create a tag. The caller owns the selection, so every chip and
 * dialog here only reads selectedTags and reports clicks through onTagToggle. The selection dialog
 * merges preset category names with those found on the tags and passes list building to
 * TagSelectorListContent. CreateTagForm keeps its own name, scope, category and group state,
 * builds a TagEntity on confirm and then resets. The category dialog edits a local copy and hands
 * it back only when confirmed.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagGroupEntity
import com.valrera.looklog.data.entities.TagScope
import java.util.UUID

/**
 * Tag selector with chip-like buttons and a button to create a new tag
 *
 * 支持通过回调通知父组件进行创建操作
 */
@Composable
fun TagSelector(
    selectedTags: Set<UUID>,
    availableTags: List<TagEntity>,
    availableTagGroups: List<TagGroupEntity> = emptyList(),
    onTagToggle: (UUID) -> Unit,
    onCreateTag: (TagEntity) -> Unit,
    modifier: Modifier = Modifier,
    showCreateNewTag: Boolean = true,
    onRequestCreateTag: (() -> Unit)? = null,
    availableCategories: List<String> = emptyList(),
    currentCategory: String? = null
) {
    // Only dialog visibility is local; the selected set comes from the caller, so a toggle shows
    // up only after the parent passes back an updated selectedTags.
    var showTagDialog by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        // Selected tags section
        if (selectedTags.isNotEmpty()) {
            // This header and the chip row below appear only when at least one id is selected.
            Text(
                text = "已选标签",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            // Chips follow the order of availableTags. A selected id with no matching entry in
            // availableTags gets no chip, so the row can be empty even when selectedTags is not.
            val selectedTagList = availableTags.filter { it.id in selectedTags }
            LazyRow(
                modifier = Modifier.padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each chip is drawn as selected, so tapping it calls onTagToggle with its id,
                // which normally removes it from the selection.
                items(selectedTagList) { tag ->
                    TagChip(
                        tag = tag,
                        isSelected = true,
                        onClick = { onTagToggle(tag.id) }
                    )
                }
            }
        }

        // Buttons for selecting and creating tags
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets this button take the row's leftover width, so it stretches when the
            // create button is absent.
            OutlinedButton(
                onClick = { showTagDialog = true },
                modifier = Modifier.weight(1f)
            ) {
                Text("选择标签")
            }

            // The create button needs both the flag and a callback. Passing showCreateNewTag =
            // true without onRequestCreateTag still hides it.
            if (showCreateNewTag && onRequestCreateTag != null) {
                OutlinedButton(onClick = onRequestCreateTag) {
                    Text("新增标签")
                }
            }
        }
    }

    // The dialog is placed outside the Column; Dialog draws in its own window, so where it sits in
    // the layout does not matter.
    if (showTagDialog) {
        TagSelectionDialog(
            selectedTags = selectedTags,
            availableTags = availableTags,
            availableTagGroups = availableTagGroups,
            onTagToggle = onTagToggle,
            onCreateTag = onCreateTag,
            onDismiss = { showTagDialog = false },
            availableCategories = availableCategories,
            currentCategory = currentCategory
        )
    }
}

/**
 * Tag selection dialog
 */
@Composable
fun TagSelectionDialog(
    selectedTags: Set<UUID>,
    availableTags: List<TagEntity>,
    availableTagGroups: List<TagGroupEntity> = emptyList(),
    onTagToggle: (UUID) -> Unit,
    onCreateTag: (TagEntity) -> Unit,
    onDismiss: () -> Unit,
    availableCategories: List<String> = emptyList(),
    currentCategory: String? = null
) {
    // Tags are shown as passed in, without further filtering here
    val filteredTags = remember(availableTags) {
        // Kept as a remembered value keyed on availableTags, so a new list object produces a new
        // value and the same list is reused across recompositions.
        availableTags
    }

    // 合并类别列表：预置类别（去掉“全部”）与所有标签 categoryIds 中的类别名称，去重
    val allAvailableCategoryNames = remember(availableTags, availableCategories) {
        // Blank category ids on tags are dropped. For example, presets ["全部", "A"] and tag ids
        // {"A", "B", " "} give ["A", "B"]: the "全部" entry goes, the blank goes, and the duplicate
        // "A" is kept once, with presets first.
        val categoriesFromTags = availableTags
            .flatMap { it.categoryIds ?: emptySet() }
            .filter { it.isNotBlank() }

        (availableCategories.filter { it != "全部" } + categoriesFromTags)
            .distinct()
    }

    // Dismissing from outside and pressing the "完成" button both run the same onDismiss, so the
    // caller only needs to clear its visibility flag.
    Dialog(onDismissRequest = onDismiss) {
        // Capping the height at 600.dp keeps long tag lists inside the dialog; the list inside
        // scrolls instead of growing the card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 600.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            TagSelectionDialogContent(
                onDismiss = onDismiss,
                filteredTags = filteredTags,
                currentCategory = currentCategory,
                allAvailableCategoryNames = allAvailableCategoryNames,
                availableTagGroups = availableTagGroups,
                selectedTags = selectedTags,
                onTagToggle = onTagToggle
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagGrid(
    tags: List<TagEntity>,
    selectedTags: Set<UUID>,
    onTagToggle: (UUID) -> Unit,
    modifier: Modifier = Modifier
) {
    // FlowRow wraps chips onto new lines when the width runs out, with 8.dp gaps both across and
    // down.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Selection is checked per tag by id, so each chip shows its state from the caller's set
        // on every recomposition.
        tags.forEach { tag ->
            TagChip(
                tag = tag,
                isSelected = tag.id in selectedTags,
                onClick = { onTagToggle(tag.id) }
            )
        }
    }
}


@Composable
fun TagChip(
    tag: TagEntity,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The selected state uses the primary color pair; unselected chips use surface colors with an
    // outline.
    val backgroundColor = if (isSelected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.surface
    }

    val contentColor = if (isSelected) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.onSurface
    }

    // A transparent border, rather than none, keeps the 1.dp border width in both states, so a
    // chip does not change size when toggled.
    val borderColor = if (isSelected) {
        Color.Transparent
    } else {
        MaterialTheme.colorScheme.outline
    }

    // The clip and the bordered shape use the same 20.dp radius, so the background and outline
    // follow the same corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(backgroundColor)
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(20.dp)
            )
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Single line with ellipsis, so a long tag name is cut off rather than making the chip
        // taller.
        Text(
            text = tag.name,
            color = contentColor,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Create new tag form with scope selection
 *
 * 1. 接收 availableTagGroups 和 availableCategories
 * 2. 支持选择所属标签组（GLOBAL 与 GROUP_SCOPED 作用域可选）
 * 3. 支持选择标签类别（CATEGORY 作用域可选）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateTagForm(
    onCreateTag: (TagEntity) -> Unit,
    availableTagGroups: List<TagGroupEntity> = emptyList(),
    availableCategories: List<String> = emptyList(),
    modifier: Modifier = Modifier
) {
    // All form state survives recomposition but belongs to this form only; after a successful
    // create it goes back to these starting values.
    var tagName by remember { mutableStateOf("") }
    var selectedScope by remember { mutableStateOf(TagScope.GLOBAL) }
    var selectedGroupId by remember { mutableStateOf<UUID?>(null) }
    var selectedCategoryIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var showGroupDropdown by remember { mutableStateOf(false) }

    val keyboardController = LocalSoftwareKeyboardController.current

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Tag name input
            OutlinedTextField(
                value = tagName,
                onValueChange = { tagName = it },
                label = { Text("新标签名称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // Scope selection (always available)
            Text(
                text = "应用范围",
                style = MaterialTheme.typography.labelMedium
            )

            // 下拉菜单：选择应用范围
            var scopeDropdownExpanded by remember { mutableStateOf(false) }
            // The scope menu has one fixed entry, one entry per category and, once a category is
            // chosen, a role entry. The field shows the current scope.
            ExposedDropdownMenuBox(
                expanded = scopeDropdownExpanded,
                onExpandedChange = { scopeDropdownExpanded = it }
            ) {
                val displayText = when (selectedScope) {
                    TagScope.GLOBAL -> "全局"
                    TagScope.CATEGORY -> {
                        // For example, CATEGORY with {"A", "B"} selected shows "按分组 (A, B)". With
                        // no category chosen, only the base label is shown.
                        if (selectedCategoryIds.isEmpty()) "按分组"
                        else "按分组 (${selectedCategoryIds.joinToString(", ")})"
                    }
                    TagScope.GROUP_SCOPED -> "仅此角色"
                }

                OutlinedTextField(
                    value = displayText,
                    onValueChange = {},
                    readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = scopeDropdownExpanded) },
                    modifier = Modifier.fillMaxWidth().menuAnchor()
                )

                // Picking the global entry clears categories and group. Category entries leave the
                // menu open so several can be toggled in one visit.
                ExposedDropdownMenu(
                    expanded = scopeDropdownExpanded,
                    onDismissRequest = { scopeDropdownExpanded = false }
                ) {
                    // 全局选项
                    DropdownMenuItem(
                        text = { Text("全局") },
                        onClick = {
                            selectedScope = TagScope.GLOBAL
                            selectedCategoryIds = emptySet()
                            selectedGroupId = null
                            scopeDropdownExpanded = false
                        }
                    )

                    // 按分组选项（多选）
                    if (availableCategories.isNotEmpty()) {
                        // Each tap toggles that category and switches the scope to CATEGORY, even
                        // when the tap removes the last category. The group is cleared because
                        // CATEGORY tags carry no groupId.
                        availableCategories.forEach { category ->
                            DropdownMenuItem(
                                text = {
                                    val isChecked = category in selectedCategoryIds
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Column {
                                            Text(category)
                                            if (isChecked) {
                                                Text("✓ 已选择", color = Color.Green, fontSize = 10.sp)
                                            }
                                        }
                                    }
                                },
                                onClick = {
                                    selectedCategoryIds = if (category in selectedCategoryIds) {
                                        selectedCategoryIds - category
                                    } else {
                                        selectedCategoryIds + category
                                    }
                                    selectedScope = TagScope.CATEGORY
                                    selectedGroupId = null
                                }
                            )
                        }
                    }

                    // 按特定角色选项（仅当选择了分组时可用）
                    if (selectedCategoryIds.isNotEmpty()) {
                        // Switching to GROUP_SCOPED keeps the chosen categories in state and sets
                        // showGroupDropdown, which opens the group menu below. That menu exists
                        // only when availableTagGroups is not empty.
                        DropdownMenuItem(
                            text = { Text("按特定角色") },
                            onClick = {
                                selectedScope = TagScope.GROUP_SCOPED
                                showGroupDropdown = true
                                scopeDropdownExpanded = false
                            }
                        )
                    }
                }
            }

            // Group selection (shown for GLOBAL and GROUP_SCOPED, whose tags keep the group)
            if (selectedScope != TagScope.CATEGORY && availableTagGroups.isNotEmpty()) {
                // Only reachable for GLOBAL or GROUP_SCOPED, and only when there are groups to
                // choose from.
                Text(
                    text = "标签组（可选）",
                    style = MaterialTheme.typography.labelMedium
                )

                ExposedDropdownMenuBox(
                    expanded = showGroupDropdown,
                    onExpandedChange = { showGroupDropdown = it }
                ) {
                    // If selectedGroupId is null or matches no group in the list, the field shows
                    // the "no group" label.
                    OutlinedTextField(
                        value = availableTagGroups.find { it.id == selectedGroupId }?.name ?: "不属于任何组",
                        onValueChange = {},
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showGroupDropdown) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor()
                    )

                    // Choosing "no group" sets selectedGroupId to null. Choosing a group stores
                    // its id, and both choices close the menu.
                    ExposedDropdownMenu(
                        expanded = showGroupDropdown,
                        onDismissRequest = { showGroupDropdown = false }
                    ) {
                        // No group option
                        DropdownMenuItem(
                            text = { Text("不属于任何组") },
                            onClick = {
                                selectedGroupId = null
                                showGroupDropdown = false
                            }
                        )

                        // Available groups
                        availableTagGroups.forEach { group ->
                            DropdownMenuItem(
                                text = { Text(group.name) },
                                onClick = {
                                    selectedGroupId = group.id
                                    showGroupDropdown = false
                                }
                            )
                        }
                    }
                }
            }

            // Create button
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The enabled flag allows GLOBAL with any non-blank name, and CATEGORY or
                // GROUP_SCOPED only while at least one category is selected. The click handler
                // repeats the name and CATEGORY checks.
                Button(
                    onClick = {
                        if (tagName.isNotBlank()) {
                            // This early return matches the CATEGORY part of the enabled
                            // condition. It stops a CATEGORY tag with no categories from being
                            // created.
                            if (selectedScope == TagScope.CATEGORY && selectedCategoryIds.isEmpty()) {
                                // 类别作用域但未选择类别，禁用按钮（由 UI 提示）
                                return@Button
                            }
                            // Categories are kept only for CATEGORY and the group only otherwise.
                            // For example, GROUP_SCOPED with categories {"A"} and group G builds a
                            // tag with empty categoryIds and groupId G. The name is trimmed, so "
                            // x " becomes "x".
                            onCreateTag(
                                TagEntity(
                                    name = tagName.trim(),
                                    scope = selectedScope,
                                    categoryIds = if (selectedScope == TagScope.CATEGORY) selectedCategoryIds else emptySet(),
                                    groupId = if (selectedScope != TagScope.CATEGORY) selectedGroupId else null
                                )
                            )
                            // After the callback, the keyboard is hidden and every field goes back
                            // to its start. This includes the scope returning to GLOBAL, so the
                            // next tag starts from the global setting.
                            keyboardController?.hide()
                            tagName = ""
                            selectedScope = TagScope.GLOBAL
                            selectedCategoryIds = emptySet()
                            selectedGroupId = null
                        }
                    },
                    enabled = tagName.isNotBlank() && (selectedScope == TagScope.GLOBAL || selectedCategoryIds.isNotEmpty())
                ) {
                    // The label stays the same; the button's enabled state shows whether a create
                    // is possible.
                    Text("确定")
                }
            }
        }
    }

}

/**
 * 类别选择对话框，让用户选择具体的类别
 */
@Composable
fun CategorySelectionDialog(
    availableCategories: List<String>,
    selectedCategories: Set<String>,
    onConfirm: (Set<String>) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded once from selectedCategories. Because the remember has no key, later changes to that
    // parameter do not reach this value while the dialog stays composed.
    var localSelectedCategories by remember { mutableStateOf(selectedCategories) }

    // The card is padded inside the dialog window, so it does not reach the window's edges.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            // The content keeps its own checked copy, seeded from the value passed here, and
            // reports it only through onConfirm.
            CategorySelectionDialogContent(onDismiss, availableCategories, localSelectedCategories, onConfirm)
        }
    }
}

/**
 * 标签选择对话框内容：标题与完成按钮，下方按标签组、通用、分类分区列出可选标签
 */
@Composable
fun TagSelectionDialogContent(
    onDismiss: () -> Unit,
    filteredTags: List<TagEntity>,
    currentCategory: String?,
    allAvailableCategoryNames: List<String>,
    availableTagGroups: List<TagGroupEntity>,
    selectedTags: Set<UUID>,
    onTagToggle: (UUID) -> Unit
) {
    // The header row sits above the list, so the "完成" button stays visible while the list scrolls.
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "选择标签", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onDismiss) { Text("完成") }
        }
        // weight(1f, fill = false) lets the list shrink to its content yet stop at the space the
        // capped card leaves. TagSelectorListContent builds the rows from the same tags,
        // categories, groups and selection.
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            content = TagSelectorListContent(
                filteredTags, currentCategory, allAvailableCategoryNames, availableTagGroups, selectedTags, onTagToggle, 0
            )
        )
    }
}

/**
 * 类别选择对话框内容：勾选类别后确定，取消则不作改动
 */
@Composable
fun CategorySelectionDialogContent(
    onDismiss: () -> Unit,
    availableCategories: List<String>,
    selectedCategories: Set<String>,
    onConfirm: (Set<String>) -> Unit
) {
    // Edits go to this local copy. Cancel calls only onDismiss, so the caller's set is left as it
    // was. Confirm passes the copy but does not close the dialog itself.
    var checked by remember { mutableStateOf(selectedCategories) }
    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = "选择类别", style = MaterialTheme.typography.titleLarge)
        availableCategories.forEach { category ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // The whole row toggles membership. For example, with {"A"}, tapping A gives
                    // {} and tapping B gives {"A", "B"}.
                    checked = if (category in checked) checked - category else checked + category
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onCheckedChange is null, so the checkbox only shows state and the row's
                // clickable handles the tap.
                Checkbox(checked = category in checked, onCheckedChange = null)
                Text(category)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("取消") }
            // The caller receives the full checked set and must dismiss the dialog itself if it
            // wants it closed.
            TextButton(onClick = { onConfirm(checked) }) { Text("确定") }
        }
    }
}
