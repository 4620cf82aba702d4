/*
 * Shows the tag groups from ClosetViewModel.allTagGroups as a card list that the user can reorder
 * by long-press dragging, and opens dialogs to create, rename or delete a group.
 * TagGroupManagementScreen owns which dialog is open and forwards each confirmed change to the
 * view model. TagGroupList keeps its own copy of the groups, so a drag can reorder them locally on
 * every move, and hands the final order back once through onPersistOrder. TagGroupRow draws one
 * card, shifts it by the drag offset without moving its layout slot, and reports its measured
 * height, which the list uses to find cards and decide swaps. Both dialogs send a trimmed,
 * non-blank name.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Label
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valrera.looklog.data.entities.TagGroupEntity
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagGroupManagementScreen(
    onNavigateBack: () -> Unit,
    closetViewModel: ClosetViewModel = viewModel()
) {
    // Each dialog is driven by its own state: showCreateDialog toggles the create dialog, while a
    // non-null editingGroup or groupToDelete both opens the matching dialog and carries the group
    // it acts on; setting it back to null closes it.
    var showCreateDialog by remember { mutableStateOf(false) }
    var editingGroup by remember { mutableStateOf<TagGroupEntity?>(null) }
    var groupToDelete by remember { mutableStateOf<TagGroupEntity?>(null) }

    // Recomposes whenever the view model's flow emits; both the list below and the sortOrder given
    // to new groups read this value.
    val allTagGroups by closetViewModel.allTagGroups.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("标签组管理")
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = { showCreateDialog = true }) {
                        // The top-bar action and the floating button only set showCreateDialog, so
                        // they open the same dialog.
                        Icon(Icons.Default.Add, contentDescription = "创建标签组")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showCreateDialog = true }
            ) {
                Icon(Icons.Default.Add, contentDescription = "创建标签组")
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            // 说明卡片
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            ) {
                Text(
                    text = "长按标签组可拖动调整顺序",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 标签组列表
            if (allTagGroups.isEmpty()) {
                // weight(1f) gives the empty-state box the height left under the hint card, so its
                // content is centred in that area rather than in the whole screen.
                Box(
                    modifier = Modifier.fillMaxSize().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Label,
                            modifier = Modifier.size(64.dp),
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        Text(
                            text = "暂无标签组",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        Text(
                            text = "点击右上角或下方按钮创建第一个标签组",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                // Edit and delete only record the chosen group to open a dialog; reordering is the
                // one action the list sends to the view model itself, and it arrives as the full
                // list with fresh sortOrder values.
                TagGroupList(
                    groups = allTagGroups,
                    onEdit = { editingGroup = it },
                    onDelete = { groupToDelete = it },
                    onPersistOrder = { closetViewModel.updateTagGroupOrder(it) }
                )
            }
        }
    }

    // 创建标签组对话框
    if (showCreateDialog) {
        // The dialog is in composition only while showCreateDialog is true, so its remembered text
        // starts empty on every opening. sortOrder = allTagGroups.size puts the new group after
        // the existing ones when they hold 0..n-1: with three groups it gets 3.
        CreateTagGroupDialog(
            onDismiss = { showCreateDialog = false },
            onConfirm = { groupName ->
                val newGroup = TagGroupEntity(
                    name = groupName,
                    sortOrder = allTagGroups.size
                )
                closetViewModel.createTagGroup(newGroup) {
                    // Closing is left to the callback given to createTagGroup rather than done
                    // right after the call, so the dialog stays up until the view model invokes
                    // it.
                    showCreateDialog = false
                }
            }
        )
    }

    // 编辑标签组对话框
    editingGroup?.let { group ->
        EditTagGroupDialog(
            group = group,
            onDismiss = { editingGroup = null },
            onConfirm = { updatedName ->
                val updatedGroup = group.copy(name = updatedName)
                closetViewModel.updateTagGroup(updatedGroup) {
                    // As with creation, the edit dialog stays open until updateTagGroup calls
                    // back; copy keeps the group's id and sortOrder and replaces only the name.
                    editingGroup = null
                }
            }
        )
    }

    // 删除确认对话框
    groupToDelete?.let { group ->
        AlertDialog(
            onDismissRequest = { groupToDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        closetViewModel.deleteTagGroup(group)
                        groupToDelete = null
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    // Unlike create and edit, confirming deletion calls deleteTagGroup and clears
                    // groupToDelete at once, without waiting for any callback from the view model.
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { groupToDelete = null }
                ) {
                    Text("取消")
                }
            },
            title = {
                Text("删除标签组")
            },
            text = {
                Text("确定要删除标签组「${group.name}」吗？该组下的标签将变为未分组状态。")
            }
        )
    }
}

/**
 * Renders the groups as a scrolling column and handles long-press drag reordering for the whole
 * list. Because groups is copied into groupsState, rows can be moved on every drag event without
 * touching the view model; the new order is sent through onPersistOrder only when a drag that
 * changed it ends or is cancelled.
 */
@Composable
private fun TagGroupList(
    groups: List<TagGroupEntity>,
    onEdit: (TagGroupEntity) -> Unit,
    onDelete: (TagGroupEntity) -> Unit,
    onPersistOrder: (List<TagGroupEntity>) -> Unit,
    modifier: Modifier = Modifier
) {
    // Use a mutable list for drag modifications
    val groupsState = remember { mutableStateListOf<TagGroupEntity>() }

    // Drag state
    var draggedGroupId by remember { mutableStateOf<UUID?>(null) }
    // dragOffsetY is the one drag value a row sees: the shift of the dragged card from its current
    // laid-out slot. With no swap it equals totalDragDistanceY. After one downward swap past a 120
    // px card with a 16 px gap, the slot has moved 136 px, so the offset becomes total - 136 and
    // the card still draws where the finger puts it. It is reset to 0 when the drag stops.
    var dragOffsetY by remember { mutableStateOf(0f) }
    // Distance from the top of the dragged card to the finger, at the moment dragging starts
    var touchOffsetY by remember { mutableStateOf(0f) }
    // Finger position when dragging starts
    var initialPointerY by remember { mutableStateOf(0f) }
    // Total drag distance since the drag started (accumulates all onDrag deltas)
    var totalDragDistanceY by remember { mutableStateOf(0f) }
    // Index of the dragged card when dragging starts
    var dragStartIndex by remember { mutableStateOf(0) }

    // Track item heights for accurate swap offset and live reorder
    val itemHeights = remember { mutableStateMapOf<UUID, Int>() }
    // Used as the column's gap and also in the hit test and offset maths, so all three stay in
    // step if this value changes.
    val dragSpacing = 8.dp

    // Track whether order has actually changed — persist only on final drop
    var hasOrderChanged by remember { mutableStateOf(false) }

    // Runs each time a new groups list arrives. With no drag in progress the local list simply
    // mirrors it. During a drag the local order is kept so the card under the finger does not
    // jump, and only membership is synced: groups that disappeared are removed and new ones are
    // appended at the end. Groups already present keep their local copy until the drag is over.
    LaunchedEffect(groups) {
        if (draggedGroupId == null) {
            groupsState.clear()
            groupsState.addAll(groups)
        } else {
            // Keep the local order while dragging; only add or remove changed groups
            val currentIds = groupsState.map { it.id }.toSet()
            val incomingIds = groups.map { it.id }.toSet()
            // Remove items not in incomingIds
            for (id in currentIds - incomingIds) {
                // Looked up by id at each step, because earlier removals shift the indices.
                val index = groupsState.indexOfFirst { it.id == id }
                if (index != -1) groupsState.removeAt(index)
            }
            // Add new items
            for (id in incomingIds - currentIds) {
                // New groups go to the end whatever their sortOrder; the drop then renumbers them
                // with the rest.
                groups.firstOrNull { it.id == id }?.let { groupsState.add(it) }
            }
        }
    }

    // Shared by the column's verticalScroll and by the drag start, which needs the scroll value to
    // turn a press into column coordinates.
    val scrollState = rememberScrollState()

    // Returns -1 when the id is no longer in the list, for example after the dragged group was
    // removed by an incoming update.
    fun currentIndexOf(id: UUID): Int = groupsState.indexOfFirst { it.id == id }

    // Sum of the measured heights of all items above the given index
    fun baseYOfIndex(index: Int): Int {
        // Spacing between cards is not included, and a card whose height has not been reported yet
        // counts as 0. With heights 100, 120 and 90 px, index 2 gives 220 and index 0 gives 0.
        if (index <= 0) return 0
        var sum = 0
        for (i in 0 until index) {
            groupsState.getOrNull(i)?.id?.let { id ->
                sum += itemHeights[id] ?: 0
            }
        }
        return sum
    }

    // The gesture detector sits on the outer Box, so a long press anywhere over the list, not only
    // on the drag handle icon, can start a drag. Keying pointerInput on groupsState.size restarts
    // the detector when groups are added or removed; a pure reorder keeps the size and does not
    // restart it mid-drag.
    Box(
        modifier = modifier.fillMaxWidth()
            .pointerInput(groupsState.size) {
                detectDragGesturesAfterLongPress(
                    onDragStart = { pressed ->
                        // The press arrives in the visible box; adding the scroll puts it in the
                        // whole column's frame, where the cards' tops below are measured.
                        val offset = pressed.copy(y = pressed.y + scrollState.value)
                        // Find the card under the finger, counting the spacing between cards
                        val spacingPx = dragSpacing.toPx()
                        for (index in groupsState.indices) {
                            val group = groupsState[index]
                            // Here the gaps are counted: card i starts index * spacing below its
                            // gap-free base. With heights 100, 120, 90 and a 16 px gap, card 2
                            // spans 252..342, so a press at y = 260 picks it. Both ends are
                            // inclusive and the first match wins. A press in a gap matches no card
                            // and leaves draggedGroupId null, so onDrag ignores the gesture.
                            val top = baseYOfIndex(index) + index * spacingPx
                            val bottom = top + (itemHeights[group.id] ?: 0)
                            if (offset.y in top..bottom) {
                                draggedGroupId = group.id
                                initialPointerY = offset.y
                                // touchOffsetY is measured from the gap-free base, so in the
                                // example it is 260 - 220 = 40, and draggedTop below stays in the
                                // same gap-free frame that baseYOfIndex and the swap midpoints
                                // use.
                                touchOffsetY = offset.y - baseYOfIndex(index)
                                dragStartIndex = index
                                totalDragDistanceY = 0f
                                dragOffsetY = 0f
                                break
                            }
                        }
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        val draggedId = draggedGroupId ?: return@detectDragGesturesAfterLongPress
                        totalDragDistanceY += dragAmount.y

                        val fromIndex = currentIndexOf(draggedId)
                        if (fromIndex == -1) return@detectDragGesturesAfterLongPress

                        // Top edge and center of the dragged card, following the finger
                        val draggedTop = initialPointerY + totalDragDistanceY - touchOffsetY
                        val draggedCenter = draggedTop + (itemHeights[draggedId] ?: 0) / 2f

                        // Swap with a neighbour once the dragged center passes its middle
                        var targetIndex = fromIndex
                        if (fromIndex < groupsState.size - 1) {
                            // draggedTop works out to baseYOfIndex(dragStartIndex) +
                            // totalDragDistanceY. Downward is tried first. Example: dragging card
                            // 0 with heights 100 and 120, its center is total + 50 and the next
                            // middle is 100 + 60 = 160, so the swap happens once the finger has
                            // moved more than 110 px down.
                            val next = groupsState[fromIndex + 1]
                            val nextMiddle = baseYOfIndex(fromIndex + 1) + (itemHeights[next.id] ?: 0) / 2f
                            if (draggedCenter > nextMiddle) targetIndex = fromIndex + 1
                        }
                        if (targetIndex == fromIndex && fromIndex > 0) {
                            // Checked only when no downward swap was chosen, so one event moves
                            // the card by at most one slot.
                            val previous = groupsState[fromIndex - 1]
                            val previousMiddle = baseYOfIndex(fromIndex - 1) + (itemHeights[previous.id] ?: 0) / 2f
                            if (draggedCenter < previousMiddle) targetIndex = fromIndex - 1
                        }
                        if (targetIndex != fromIndex) {
                            // removeAt returns the dragged group, which is reinserted at the
                            // neighbour's index, swapping the two; groupsState is snapshot state,
                            // so the column recomposes in the new order.
                            groupsState.add(targetIndex, groupsState.removeAt(fromIndex))
                            // Stays true even if the card is later dragged back to where it
                            // started, so such a drag still sends the order on drop.
                            hasOrderChanged = true
                        }

                        // The laid-out slot also moved by one gap per card passed.
                        dragOffsetY = draggedTop - baseYOfIndex(targetIndex) - (targetIndex - dragStartIndex) * dragSpacing.toPx()
                    },
                    onDragEnd = {
                        if (draggedGroupId != null) {
                            // Clearing draggedGroupId also lets the next groups emission replace
                            // the local list outright in the LaunchedEffect above.
                            draggedGroupId = null
                            dragOffsetY = 0f
                            totalDragDistanceY = 0f
                            // Persist ONLY once (on drop), applying sortOrder from final list
                            if (hasOrderChanged) {
                                // Reassigns sortOrder to every group as 0..n-1 by final
                                // position, so the whole list is persisted, not just the moved
                                // card.
                                val updates = groupsState.mapIndexed { i, g -> g.copy(sortOrder = i) }
                                // Sent once per drop with every group: moving the third card of
                                // [A, B, C] to the top sends [C=0, A=1, B=2].
                                onPersistOrder(updates)
                                // Reset so the next drag starts fresh; a long press without any
                                // swap sends nothing.
                                hasOrderChanged = false
                            }
                        }
                    },
                    onDragCancel = {
                        draggedGroupId = null
                        dragOffsetY = 0f
                        totalDragDistanceY = 0f
                        // The order shown so far is persisted, as on a drop.
                        if (hasOrderChanged) onPersistOrder(groupsState.mapIndexed { i, g -> g.copy(sortOrder = i) })
                        hasOrderChanged = false
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Gaps come from spacedBy, which is why the hit test adds index * spacing and the drag
        // offset subtracts one gap per slot moved.
        Column(
            modifier = Modifier.verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(dragSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            for (group in groupsState) {
                // key ties each row's remembered animation state to its group id, so when rows
                // swap, the dragged card keeps its own elevation and scale animation instead of
                // handing them to whichever row now sits in its place.
                key(group.id) {
                    val isDragging = group.id == draggedGroupId
                    // The wrapping Box carries zIndex so the dragged card, translated over its
                    // neighbours, draws above them; zIndex orders only siblings, here the column's
                    // children.
                    Box(
                        modifier = Modifier.zIndex(if (isDragging) 1f else 0f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Only the dragged row gets a non-zero offset; other rows move just by
                        // being reordered in groupsState. Heights are stored by id, so each value
                        // follows its group through swaps.
                        TagGroupRow(
                            group = group,
                            isDragging = isDragging,
                            dragOffset = if (isDragging) dragOffsetY else 0f,
                            onHeightMeasured = { h -> itemHeights[group.id] = h },
                            onEdit = onEdit,
                            onDelete = onDelete
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one group as a card with a handle, the name and edit and delete buttons, with colours,
 * border, elevation and scale switched while it is the dragged card.
 */
@Composable
private fun TagGroupRow(
    group: TagGroupEntity,
    isDragging: Boolean,
    dragOffset: Float,
    onHeightMeasured: (Int) -> Unit,
    onEdit: (TagGroupEntity) -> Unit,
    onDelete: (TagGroupEntity) -> Unit
) {
    // Both values animate toward their target whenever isDragging flips, so lifting and dropping
    // ease in and out instead of snapping.
    val elevation by animateDpAsState(
        targetValue = if (isDragging) 8.dp else 2.dp,
        label = "group_elev"
    )

    val scale by animateFloatAsState(
        targetValue = if (isDragging) 1.02f else 1f,
        label = "group_scale"
    )

    // onGloballyPositioned reports the card's layout height, which the scale and translation
    // applied in graphicsLayer do not change, so itemHeights keeps the unscaled slot size while
    // the card is lifted. graphicsLayer moves only the drawn card, leaving its layout slot and its
    // neighbours in place.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                onHeightMeasured(coords.size.height)
            }
            .graphicsLayer {
                translationY = dragOffset
                scaleX = scale
                scaleY = scale
            },
        colors = CardDefaults.cardColors(
            containerColor = if (isDragging)
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)
            else
                MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = elevation),
        border = if (isDragging) BorderStroke(2.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)) else null
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Drag handle
            Icon(
                imageVector = Icons.Default.DragHandle,
                contentDescription = "长按拖动排序",
                modifier = Modifier
                    .size(24.dp)
                    .padding(end = 12.dp),
                tint = if (isDragging)
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Group name
            Text(
                text = group.name,
                modifier = Modifier.weight(1f),
                color = if (isDragging)
                    MaterialTheme.colorScheme.onPrimaryContainer
                else
                    MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isDragging) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium
            )

            // Edit and delete buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons are disabled while their card is being dragged.
                IconButton(
                    onClick = { onEdit(group) },
                    modifier = Modifier.size(40.dp),
                    enabled = !isDragging
                ) {
                    val editColor = if (isDragging) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    Icon(
                        imageVector = Icons.Default.Edit,
                        modifier = Modifier.size(18.dp),
                        contentDescription = "编辑",
                        tint = editColor
                    )
                }

                IconButton(
                    onClick = { onDelete(group) },
                    modifier = Modifier.size(40.dp),
                    enabled = !isDragging
                ) {
                    val deleteColor = if (isDragging) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                    Icon(
                        imageVector = Icons.Default.Delete,
                        modifier = Modifier.size(18.dp),
                        contentDescription = "删除",
                        tint = deleteColor
                    )
                }
            }
        }
    }
}

/**
 * Collects a name for a new group. The button is enabled only for non-blank text and sends it
 * trimmed, so "  Tops " arrives as "Tops" and onConfirm never receives an empty string. The dialog
 * does not close itself: cancel and outside dismissal both call onDismiss, and closing after
 * confirm is up to the caller.
 */
@Composable
fun CreateTagGroupDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    var groupName by remember { mutableStateOf("") }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "创建标签组",
                    style = MaterialTheme.typography.titleLarge
                )

                Spacer(modifier = Modifier.height(16.dp))

                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    label = { Text("标签组名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("取消")
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    Button(
                        onClick = { onConfirm(groupName.trim()) },
                        enabled = groupName.isNotBlank()
                    ) {
                        Text("创建")
                    }
                }
            }
        }
    }
}

/**
 * Same layout and rules as the create dialog, but the field starts with the current name. It is
 * seeded from group.name when the dialog enters composition; the screen removes the dialog
 * whenever editingGroup is cleared, so each opening starts from the group's stored name.
 */
@Composable
fun EditTagGroupDialog(
    group: TagGroupEntity,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    var groupName by remember { mutableStateOf(group.name) }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "编辑标签组",
                    style = MaterialTheme.typography.titleLarge
                )

                Spacer(modifier = Modifier.height(16.dp))

                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    label = { Text("标签组名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("取消")
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    Button(
                        onClick = { onConfirm(groupName.trim()) },
                        enabled = groupName.isNotBlank()
                    ) {
                        Text("保存")
                    }
                }
            }
        }
    }
}
