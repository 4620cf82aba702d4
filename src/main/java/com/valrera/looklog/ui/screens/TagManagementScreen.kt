/*
 * Lists tags grouped by tag group in a lazy list, with dialogs to create, edit and delete them,
 * and long-press dragging to reorder the tags inside one group. TagManagementScreen rebuilds an
 * ordered map from group name to tags on each recomposition and passes it, along with the shared
 * states, to GroupedTagsContent. Three MutableState values (showCreateDialog, editingTag and
 * tagToDelete) are written by small callback classes such as EditTagCallback and
 * DeleteRequestCallback and read by the screen to open its dialogs. GroupTagList keeps a local
 * copy of one group's order and row heights measured by TagRow, and hands these to drag handlers
 * created once per group list; the saved order goes out through onPersistOrder.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID

/**
 * 标签管理：按标签组列出标签（可展开/收起），未分组标签列在最后；创建、编辑、删除标签，组内长按拖动排序。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagManagementScreen(
    onNavigateBack: () -> Unit,
    onNavigateToTagGroupManagement: () -> Unit,
    closetViewModel: ClosetViewModel = viewModel()
) {
    // Both lists come from view model flows, so any change to tags or groups recomposes the screen
    // and rebuilds the grouped map.
    val allTags by closetViewModel.allTags.collectAsState()
    val allTagGroups by closetViewModel.allTagGroups.collectAsState()
    val showCreateDialog = remember { mutableStateOf(false) }
    val editingTag = remember { mutableStateOf<TagEntity?>(null) }
    val tagToDelete = remember { mutableStateOf<TagEntity?>(null) }
    // Keyed by group name, not id; a name with no entry counts as expanded in GroupHeaderItem.
    val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }

    // Groups in their stored order, then the tags whose group is unset or no longer exists.
    val groupedTags = LinkedHashMap<String, List<TagEntity>>()
    // Every group gets an entry even with no tags, so empty groups still show a header and a
    // placeholder; with groups A(id1) and B(id2) and tags x(id1) and y(null), the map becomes
    // {A:[x], B:[], 未分组:[y]}.
    allTagGroups.forEach { group -> groupedTags[group.name] = allTags.filter { it.groupId == group.id } }
    // A tag lands here when no group's id equals its groupId, which covers both a null groupId and
    // the id of a group that has been removed.
    val ungroupedTags = allTags.filter { tag -> allTagGroups.none { it.id == tag.groupId } }
    // The ungrouped key is a plain name added last, and only when it has tags; a real group with
    // the same name would have its entry replaced by these tags.
    if (ungroupedTags.isNotEmpty()) groupedTags["未分组"] = ungroupedTags

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("标签管理") },
                navigationIcon = { TagManagementScreenNavIcon(onNavigateBack)() },
                actions = {
                    IconButton(onClick = onNavigateToTagGroupManagement) {
                        Icon(Icons.Default.Folder, contentDescription = "标签组管理")
                    }
                    IconButton(onClick = remember(showCreateDialog) { TagManagementScreenShowCreate(showCreateDialog) }) {
                        Icon(Icons.Default.Add, contentDescription = "创建标签")
                    }
                }
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            content = GroupedTagsContent(groupedTags, expandedGroups, editingTag, tagToDelete, closetViewModel)
        )
    }

    // The create dialog stays up while the flag is true; both the dismiss action and the card
    // content receive the same state.
    if (showCreateDialog.value) {
        Dialog(onDismissRequest = HideCreateDialog(showCreateDialog)) {
            Card(shape = RoundedCornerShape(16.dp)) {
                TagManagementCardContent(closetViewModel, showCreateDialog)
            }
        }
    }

    editingTag.value?.let { tag ->
        val tagName = remember(tag) { mutableStateOf(tag.name) }
        // remember(tag) re-seeds the name, group and dropdown fields when a different tag is
        // chosen, but keeps edits across recompositions for the same tag.
        val selectedGroupId = remember(tag) { mutableStateOf(tag.groupId) }
        val showGroupDropdown = remember(tag) { mutableStateOf(false) }
        // Clearing editingTag removes this whole block from the composition, and the remembered
        // fields go with it.
        val onDismiss = { editingTag.value = null }
        val keyboardController = LocalSoftwareKeyboardController.current
        Dialog(onDismissRequest = onDismiss) {
            Card(shape = RoundedCornerShape(16.dp)) {
                // The builder returns a ColumnScope lambda, invoked with the Card's scope; onSave
                // passes the updated tag to the view model along with a handler that holds
                // editingTag.
                EditTagDialogColumnContent(
                    tagName, tag, allTagGroups, showGroupDropdown, onDismiss, selectedGroupId,
                    onSave = { closetViewModel.updateTag(it, EditingTagResultHandler(editingTag)) },
                    keyboardController
                )(this)
            }
        }
    }

    // The confirmation stays up while tagToDelete is set; both the outside tap and Cancel clear it
    // through the same action class.
    tagToDelete.value?.let { tag ->
        AlertDialog(
            onDismissRequest = ClearTagToDeleteAction(tagToDelete),
            title = { Text("删除标签") },
            text = { Text("确定要删除标签「${tag.name}」吗？已添加到衣物上的该标签也会移除。") },
            confirmButton = {
                TextButton(onClick = DeleteTagAction(closetViewModel, tag, tagToDelete)) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = ClearTagToDeleteAction(tagToDelete)) { Text("取消") } }
        )
    }
}

/** 标签组标题行：点击展开或收起（未记录的组视为展开）。 */
internal fun GroupHeaderItem(
    groupName: String,
    expandedGroups: SnapshotStateMap<String, Boolean>
): @Composable LazyItemScope.() -> Unit = {
    val isExpanded = expandedGroups[groupName] ?: true
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expandedGroups[groupName] = !isExpanded }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The row's click stores the opposite of the displayed value, so the first tap on a group
        // with no entry stores false and collapses it.
        Text(
            text = groupName,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // The arrow points up while expanded, and its description puts the group name after a
        // collapse or expand verb.
        Icon(
            if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = if (isExpanded) "收起$groupName" else "展开$groupName"
        )
    }
}

/**
 * Shared 16dp gap item used between groups.
 */
internal val groupSpacerContent: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }

/** 请求编辑：打开编辑对话框。 */
internal class EditTagCallback(private val editingTagState: MutableState<TagEntity?>) : (TagEntity) -> Unit {
    /**
     * Setting the state makes TagManagementScreen open its edit dialog, whose fields are seeded
     * from this tag.
     */
    override fun invoke(tag: TagEntity) {
        editingTagState.value = tag
    }
}

/** 请求删除：打开删除确认对话框。 */
internal class DeleteRequestCallback(private val tagToDeleteState: MutableState<TagEntity?>) : (TagEntity) -> Unit {
    /**
     * Setting the state makes TagManagementScreen show the delete confirmation for this tag.
     */
    override fun invoke(tag: TagEntity) {
        tagToDeleteState.value = tag
    }
}

/** 已确认的删除：直接交给 view model。 */
internal class ConfirmDeleteCallback(private val closetViewModel: ClosetViewModel) : (TagEntity) -> Unit {
    override fun invoke(tag: TagEntity) {
        // The completion callback is empty, so nothing here reacts to the result.
        closetViewModel.deleteTag(tag.id) { }
    }
}

/** 标签组内拖动排序后保存顺序。 */
internal class PersistTagOrderCallback(private val closetViewModel: ClosetViewModel) : (List<TagEntity>) -> Unit {
    override fun invoke(tags: List<TagEntity>) {
        // Receives the group's full local list in its current order; the completion callback is
        // empty.
        closetViewModel.updateTagsOrder(tags) { }
    }
}

/**
 * Returns -1 when no tag in the list has this id.
 */
internal fun currentIndexOf(tags: SnapshotStateList<TagEntity>, id: UUID): Int = tags.indexOfFirst { it.id == id }

// Sum of the measured heights of the rows above the index; unmeasured rows count as 0.
internal fun baseYOfIndex(tags: SnapshotStateList<TagEntity>, itemHeights: SnapshotStateMap<UUID, Int>, index: Int): Int =
    tags.take(index).sumOf { itemHeights[it.id] ?: 0 }

// Index of the row under y, or -1 when y is below the last row.
internal fun findIndexByY(tags: SnapshotStateList<TagEntity>, itemHeights: SnapshotStateMap<UUID, Int>, y: Float): Int {
    // Walks rows from the top, adding each measured height and returning the first row whose
    // bottom lies below y; with heights 40, 50, 60 and y = 70, the bottoms are 40 and 90, so the
    // answer is index 1, while y = 200 gives -1.
    var top = 0
    tags.forEachIndexed { index, tag ->
        top += itemHeights[tag.id] ?: 0
        // Strict less-than puts a y exactly on a boundary into the lower row; rows not yet
        // measured add 0 and can only match a y above their top.
        if (y < top) return index
    }
    return -1
}

/**
 * 一个标签组的标签列表。长按拖动调整顺序，松手时保存；删除请求交给 onDeleteTag（由确认对话框执行删除）。
 */
@Composable
internal fun GroupTagList(
    groupName: String,
    tagsInGroup: List<TagEntity>,
    isExpanded: Boolean,
    onEditTag: (TagEntity) -> Unit,
    onDeleteTag: (TagEntity) -> Unit,
    onConfirmDelete: (TagEntity) -> Unit,
    onPersistOrder: (List<TagEntity>) -> Unit
) {
    // Returning before the remember calls drops this group's local state while it is collapsed; on
    // expanding again the state starts empty and the LaunchedEffect fills it.
    if (!isExpanded) return
    // An empty group shows a placeholder line naming the group instead of rows.
    if (tagsInGroup.isEmpty()) {
        Text(
            text = "「$groupName」暂无标签",
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        return
    }
    // A local copy, so rows can change order during a drag without waiting for the view model.
    val tagsState = remember { mutableStateListOf<TagEntity>() }
    // Row heights in pixels, keyed by tag id and written by each TagRow as it is laid out.
    val itemHeights = remember { mutableStateMapOf<UUID, Int>() }
    // Null while no drag is active; the refresh effect below checks it.
    val draggedItemKey = remember { mutableStateOf<UUID?>(null) }
    // Offsets and distances are in pixels and are shared with the drag handler objects below.
    val dragOffsetY = remember { mutableStateOf(0f) }
    val totalDragDistanceY = remember { mutableStateOf(0f) }
    val initialPointerY = remember { mutableStateOf(0f) }
    val touchOffsetYInItem = remember { mutableStateOf(0f) }
    val hapticFeedback = LocalHapticFeedback.current

    // A new emission replaces the local order, except during a drag.
    LaunchedEffect(tagsInGroup) {
        // A list that arrives mid-drag is skipped; the effect runs again only when a different
        // tagsInGroup arrives.
        if (draggedItemKey.value == null) {
            // Clearing and refilling in place keeps the same SnapshotStateList object that the
            // drag handlers captured.
            tagsState.clear()
            tagsState.addAll(tagsInGroup)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // pointerInput(Unit) never restarts, so the detector and its handler objects are
                // built once and see later changes only through the captured State holders and
                // lists, and they keep the onPersistOrder given at that time; the detector covers
                // the whole column, not just the handle icon.
                detectDragGesturesAfterLongPress(
                    onDragStart = GroupTagListDragStart(
                        tagsState, hapticFeedback, initialPointerY, totalDragDistanceY,
                        itemHeights, draggedItemKey, touchOffsetYInItem, dragOffsetY
                    ),
                    onDragEnd = GroupTagListDragEnd(draggedItemKey, onPersistOrder, tagsState, dragOffsetY, totalDragDistanceY),
                    onDragCancel = GroupTagListDragCancel(draggedItemKey, dragOffsetY, totalDragDistanceY),
                    onDrag = GroupTagListDragMove(
                        itemHeights, tagsState, draggedItemKey, totalDragDistanceY,
                        initialPointerY, touchOffsetYInItem, dragOffsetY
                    )
                )
            }
    ) {
        // key(tag.id) ties each row's composition to its tag, so moving a tag in the list moves
        // its row instead of recomposing rows in place.
        tagsState.forEach { tag ->
            androidx.compose.runtime.key(tag.id) {
                // Only the row whose id matches the dragged key gets the offset, the highlight and
                // disabled buttons.
                val isDragging = tag.id == draggedItemKey.value
                TagRow(
                    tag = tag,
                    isDragging = isDragging,
                    dragOffset = if (isDragging) dragOffsetY.value else 0f,
                    onHeightMeasured = { itemHeights[tag.id] = it },
                    onEdit = onEditTag,
                    onDelete = onDeleteTag
                )
            }
        }
    }
}

/** 可拖动排序的标签行：拖动手柄、名称、作用域标记、编辑与删除。 */
@Composable
internal fun TagRow(
    tag: TagEntity,
    isDragging: Boolean,
    dragOffset: Float,
    onHeightMeasured: (Int) -> Unit,
    onEdit: (TagEntity) -> Unit,
    onDelete: (TagEntity) -> Unit
) {
    // zIndex draws the dragged row above its neighbours; the height reported is the layout size,
    // which the later translation and 2% scale do not change.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .zIndex(if (isDragging) 1f else 0f)
            .onGloballyPositioned { onHeightMeasured(it.size.height) }
            .graphicsLayer {
                // translationY moves only the drawing, so the rows around it keep their layout
                // positions while the finger moves.
                translationY = dragOffset
                scaleX = if (isDragging) 1.02f else 1f
                scaleY = if (isDragging) 1.02f else 1f
            }
            .background(if (isDragging) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.DragHandle,
            contentDescription = "长按拖动排序",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = tag.name,
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        // The label builder returns a composable that is invoked right away.
        TagManagementItemLabel(tag)()
        // Edit and delete are disabled on the row being dragged.
        IconButton(onClick = TagRowEditAction(onEdit, tag), enabled = !isDragging, modifier = Modifier.size(40.dp)) {
            TagRowEditIcon(isDragging)()
        }
        IconButton(onClick = TagRowDeleteClick(onDelete, tag), enabled = !isDragging, modifier = Modifier.size(40.dp)) {
            TagRowDeleteIcon(isDragging)()
        }
    }
}
