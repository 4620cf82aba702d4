/*
 * Renders an editable list of category names: a long press followed by a drag reorders rows, and
 * dialogs handle add, edit and delete. Incoming categories, minus "全部", are copied into a local
 * snapshot list that the drag handler changes in place, and the new order goes to
 * onCategoryReorder only when a drag ends. A single pointerInput on the list finds the pressed
 * row, swaps it with a neighbour once the drag passes half that neighbour's height, and scrolls
 * step by step near the edges. Each row writes its measured height into a shared map and draws
 * itself shifted by the drag offset. Dialog flags, selectedCategory and newCategoryName carry the
 * target row and the typed text from opening a dialog to confirming it.
 */
package com.valrera.looklog.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Label
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 分类管理组件 - 包含拖动排序、添加、编辑、删除功能
 *
 * @param title 标题
 * @param categories 分类列表
 * @param onCategoryReorder 分类顺序改变回调
 * @param onAddCategory 添加分类回调
 * @param onEditCategory 编辑分类回调
 * @param onDeleteCategory 删除分类回调
 * @param isDeletable 判断分类是否可删除的函数
 * @param isDraggable 判断分类是否可拖动的函数
 * @param deleteWarningMessage 删除警告消息生成函数
 * @param showAddButton 是否显示添加按钮
 * @param onAddButtonClick 添加按钮点击事件
 */
@Composable
fun CategoryManagementComponent(
    title: String,
    categories: List<String>,
    onCategoryReorder: (List<String>) -> Unit,
    onAddCategory: (String) -> Unit,
    onEditCategory: (String, String) -> Unit,
    onDeleteCategory: (String) -> Unit,
    isDeletable: (String) -> Boolean = { it != "默认" },
    isDraggable: (String) -> Boolean = { it != "默认" },
    deleteWarningMessage: (String) -> String = { "确定要删除分类\"$it\"吗？该分类下的所有卡片将移至\"默认\"分类。" },
    showAddButton: Boolean = true,
    onAddButtonClick: (() -> Unit)? = null
) {
    // 拖动排序相关状态
    val lazyListState = rememberLazyListState()
    // Auto-scroll steps are launched here because scrollBy is a suspend function and the gesture
    // callbacks are not.
    val coroutineScope = rememberCoroutineScope()
    // Holds the latest auto-scroll step so the next drag event, drag end or cancel can stop it
    // before it runs further.
    var overscrollJob by remember { mutableStateOf<Job?>(null) }
    val haptic = LocalHapticFeedback.current

    // 本地拖拽顺序列表，不含"全部"
    val localSortableCategories = remember { mutableStateListOf<String>() }

    // 拖动状态
    var draggedItemKey by remember { mutableStateOf<String?>(null) }
    // Translation given to the dragged row, measured from its current layout slot; it is set equal
    // to totalDragDistanceY after every event.
    var dragOffsetY by remember { mutableStateOf(0f) }
    // Distance of the press point from the pressed row's centre. Example: row at offset 200 with
    // height 120, pressed at y 230, gives 230 - 200 - 60 = -30, so the press was 30 px above the
    // centre.
    var touchOffsetYInItem by remember { mutableStateOf(0f) }
    // Pointer y at drag start, moved by a neighbour's height on each swap and by each scrolled
    // amount, so initialPointerY + totalDragDistanceY always equals the finger's position in the
    // viewport.
    var initialPointerY by remember { mutableStateOf(0f) }
    // Drag distance relative to the dragged row's current slot rather than to where the drag
    // began; each swap takes a neighbour's height off it.
    var totalDragDistanceY by remember { mutableStateOf(0f) }

    // 存储每个项的高度，以便拖动计算
    val itemHeights = remember { mutableStateMapOf<String, Int>() }

    // 对话框状态
    var showAddDialog by remember { mutableStateOf(false) }
    var showEditDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Name that the edit and delete dialogs act on, set by the row callbacks before their dialog
    // flag is raised.
    var selectedCategory by remember { mutableStateOf("") }
    // Text field content shared by the add and edit dialogs: cleared on every close, and set to
    // the current name when editing starts.
    var newCategoryName by remember { mutableStateOf("") }

    // 维护本地可拖拽分类顺序
    LaunchedEffect(categories) {
        // "全部" is left out here, so it is never shown or dragged, and onCategoryReorder receives
        // lists without it.
        val newSortable = categories.filter { it != "全部" }
        // With no drag in progress the local list is replaced only when it differs, so an
        // unchanged parent list leaves the rows as they are.
        if (draggedItemKey == null) {
            if (localSortableCategories.toList() != newSortable) {
                localSortableCategories.clear()
                localSortableCategories.addAll(newSortable)
            }
        } else {
            // During a drag only membership is synced so the user's unsaved order survives:
            // removed names are dropped and new names are appended. Example: local [A, C, B] and
            // new [A, B, D] remove C and then append D, giving [A, B, D].
            val currentSet = localSortableCategories.toSet()
            val newSet = newSortable.toSet()
            currentSet.minus(newSet).forEach { localSortableCategories.remove(it) }
            // Inserting at index size appends, so new names land after every existing row.
            newSet.minus(currentSet).forEach { localSortableCategories.add(localSortableCategories.size, it) }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start
    ) {
        // 标题和添加按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )

            // The add button is drawn only when showAddButton is true.
            if (showAddButton) {
                IconButton(onClick = {
                    if (onAddButtonClick != null) {
                        // A caller-supplied handler replaces the built-in add dialog entirely;
                        // showAddDialog is then never set from here.
                        onAddButtonClick()
                    } else {
                        showAddDialog = true
                    }
                }) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        }

        // Both checks must agree before the hint is shown. On the first frame the local list is
        // still empty while the LaunchedEffect has not run, and the categories check keeps the
        // list branch instead of flashing the hint.
        if (localSortableCategories.isEmpty() && categories.none { it != "全部" }) {
            // 没有可用分类时显示提示
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Shown when every incoming name is "全部" or there are none.
                Text("没有可用分类，点击右上角添加")
            }
        } else {
            // 拖动排序列表
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Dragging starts only after a long press, so taps on the row buttons and
                        // ordinary flings still reach the list.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { offset ->
                                // 命中可拖拽项时初始化拖动状态
                                val hitItem = lazyListState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                                    offset.y >= item.offset && offset.y <= item.offset + item.size
                                }
                                val key = hitItem?.key as? String
                                if (hitItem != null && key != null && key in localSortableCategories && isDraggable(key)) {
                                    // A drag starts only on a visible row whose key is in the
                                    // local list and passes isDraggable; otherwise draggedItemKey
                                    // stays null and onDrag ignores the movement.
                                    draggedItemKey = key
                                    initialPointerY = offset.y
                                    // The height from the map is preferred, with the layout size
                                    // of the visible item as the fallback.
                                    val itemHeight = itemHeights[key] ?: hitItem.size
                                    // The raw layout size is used for the centre offset.
                                    touchOffsetYInItem = offset.y - hitItem.offset - (itemHeight / 2f)
                                    totalDragDistanceY = 0f
                                    dragOffsetY = 0f
                                    // Haptic feedback fires only when a drag actually starts.
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                }
                            },
                            onDragEnd = {
                                // 拖动结束
                                overscrollJob?.cancel()
                                overscrollJob = null
                                if (draggedItemKey != null) {
                                    // The key is cleared before reporting, so the LaunchedEffect
                                    // does a full replacement if the parent answers with a new
                                    // categories list.
                                    draggedItemKey = null
                                    // 提交顺序到外层
                                    onCategoryReorder(localSortableCategories.toList())
                                }
                            },
                            onDragCancel = {
                                overscrollJob?.cancel()
                                overscrollJob = null
                                draggedItemKey = null
                            },
                            onDrag = { change, dragAmount ->
                                // 仅在拖动已启动时处理移动逻辑
                                val keyToMove = draggedItemKey
                                if (keyToMove != null) {
                                    // Consuming the change keeps the list's own scrolling from
                                    // also acting on this movement.
                                    change.consume()
                                    totalDragDistanceY += dragAmount.y

                                    // The index is -1 if the dragged name was removed by the
                                    // LaunchedEffect mid-drag; then no swaps happen, but the
                                    // offset and auto-scroll still update.
                                    val fromIndex = localSortableCategories.indexOf(keyToMove)
                                    if (fromIndex != -1) {
                                        // 越过相邻项一半高度时交换位置，指针绝对位置保持不变
                                        if (totalDragDistanceY < 0 && fromIndex > 0) {
                                            // Upward swap example: the neighbour is 120 px high
                                            // and total is -70. Since 70 > 60 the rows swap, total
                                            // becomes 50 and initialPointerY drops by 120. The
                                            // finger's position is unchanged, and the row is drawn
                                            // 50 px below its new, higher slot.
                                            val toKey = localSortableCategories[fromIndex - 1]
                                            // 100 px is assumed for a neighbour that has not
                                            // reported a height yet.
                                            val neighborHeight = itemHeights[toKey] ?: 100
                                            if (-totalDragDistanceY > neighborHeight / 2f) {
                                                // Each event swaps at most one step. A fast drag
                                                // past several rows catches up over the following
                                                // events.
                                                localSortableCategories.removeAt(fromIndex)
                                                localSortableCategories.add(fromIndex - 1, keyToMove)
                                                totalDragDistanceY += neighborHeight
                                                initialPointerY -= neighborHeight
                                            }
                                        } else if (totalDragDistanceY > 0 && fromIndex < localSortableCategories.size - 1) {
                                            // Mirror of the upward case: a swap needs more than
                                            // half the lower neighbour's height, and the same
                                            // height is then taken back out of the distance.
                                            val toKey = localSortableCategories[fromIndex + 1]
                                            val neighborHeight = itemHeights[toKey] ?: 100
                                            if (totalDragDistanceY > neighborHeight / 2f) {
                                                localSortableCategories.removeAt(fromIndex)
                                                localSortableCategories.add(fromIndex + 1, keyToMove)
                                                totalDragDistanceY -= neighborHeight
                                                initialPointerY += neighborHeight
                                            }
                                        }
                                    }
                                    // The dragged row is drawn at its slot plus the remaining
                                    // distance, which stays within about half a neighbour's height
                                    // after any swap.
                                    dragOffsetY = totalDragDistanceY

                                    // 项目中心接近视口边缘时自动滚动
                                    val itemCenterViewportY = initialPointerY + totalDragDistanceY - touchOffsetYInItem
                                    // Viewport height in pixels, used for the lower edge band.
                                    val viewportHeight = lazyListState.layoutInfo.viewportSize.height
                                    // The margin is in raw pixels, not dp, so the band's physical
                                    // size varies with screen density.
                                    val scrollMargin = 60f
                                    // Each drag event replaces the previous scroll job and scrolls
                                    // a single 25 px step. Auto-scroll therefore only advances
                                    // while the pointer keeps moving inside the 60 px edge band,
                                    // and it stops once the list cannot scroll further that way.
                                    // The scrolled distance moves the item's slot under the still
                                    // finger, so, as with a swap, it joins the drag distance and
                                    // initialPointerY moves back by the same amount.
                                    val scrollWithDrag: suspend (Float) -> Unit = { step ->
                                        val scrolled = lazyListState.scrollBy(step)
                                        totalDragDistanceY += scrolled
                                        initialPointerY -= scrolled
                                        dragOffsetY = totalDragDistanceY
                                    }
                                    overscrollJob?.cancel()
                                    overscrollJob = when {
                                        // No job is launched when the list cannot scroll in that
                                        // direction, so overscrollJob becomes null.
                                        itemCenterViewportY < scrollMargin && lazyListState.canScrollBackward ->
                                            coroutineScope.launch { scrollWithDrag(-25f) }
                                        itemCenterViewportY > viewportHeight - scrollMargin && lazyListState.canScrollForward ->
                                            coroutineScope.launch { scrollWithDrag(25f) }
                                        else -> null
                                    }
                                }
                            }
                        )
                    },
                state = lazyListState
            ) {
                // Rows are keyed by the name itself. Names must therefore be unique, because
                // LazyColumn rejects duplicate keys. A moved row keeps its composition, so its
                // measured height and animations follow it.
                itemsIndexed(
                    items = localSortableCategories,
                    key = { _, item -> item }
                ) { _, category ->
                    CategoryManagementItem(
                        category = category,
                        isDragging = draggedItemKey == category,
                        dragOffset = if (draggedItemKey == category) dragOffsetY else 0f,
                        onHeightMeasured = { height -> itemHeights[category] = height },
                        canModify = isDeletable(category),
                        canDrag = isDraggable(category),
                        onEdit = {
                            selectedCategory = category
                            newCategoryName = category
                            showEditDialog = true
                        },
                        onDelete = {
                            selectedCategory = category
                            showDeleteDialog = true
                        }
                    )
                }
            }
        }
    }

    // 添加分类对话框
    if (showAddDialog) {
        // Confirm passes the typed text unchanged, including an empty string, so any check on the
        // name is left to onAddCategory.
        AlertDialog(
            onDismissRequest = {
                showAddDialog = false
                newCategoryName = ""
            },
            confirmButton = {
                TextButton(onClick = {
                    onAddCategory(newCategoryName)
                    showAddDialog = false
                    newCategoryName = ""
                }) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showAddDialog = false
                    newCategoryName = ""
                }) {
                    Text("取消")
                }
            },
            title = { Text("添加分类") },
            text = {
                OutlinedTextField(
                    value = newCategoryName,
                    onValueChange = { newCategoryName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("分类名称") }
                )
            }
        )
    }

    // 编辑分类对话框
    if (showEditDialog) {
        // Confirm reports the old and new names even when they are equal, so onEditCategory
        // decides what a no-op rename means.
        AlertDialog(
            onDismissRequest = {
                showEditDialog = false
                newCategoryName = ""
            },
            confirmButton = {
                TextButton(onClick = {
                    onEditCategory(selectedCategory, newCategoryName)
                    showEditDialog = false
                    newCategoryName = ""
                }) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showEditDialog = false
                    newCategoryName = ""
                }) {
                    Text("取消")
                }
            },
            title = { Text("编辑分类") },
            text = {
                OutlinedTextField(
                    value = newCategoryName,
                    onValueChange = { newCategoryName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("分类名称") }
                )
            }
        )
    }

    // 删除确认对话框
    if (showDeleteDialog) {
        // The dialog text comes from deleteWarningMessage. What happens to the category's contents
        // is up to onDeleteCategory alone.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteCategory(selectedCategory)
                    showDeleteDialog = false
                }) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("删除分类") },
            text = { Text(deleteWarningMessage(selectedCategory)) }
        )
    }
}

/**
 * 分类管理项组件
 */
@Composable
private fun CategoryManagementItem(
    category: String,
    isDragging: Boolean,
    dragOffset: Float,
    onHeightMeasured: (Int) -> Unit,
    canModify: Boolean,
    canDrag: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // 动画效果
    val animatedElevation by animateDpAsState(
        targetValue = if (isDragging) 4.dp else 0.dp,
        label = "elevation_anim"
    )
    // Background, shadow and scale all animate towards their dragging values while this row is the
    // dragged one, and back afterwards.
    val animatedBgColor by animateColorAsState(
        targetValue = if (isDragging)
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
        else
            Color.Transparent,
        label = "bgcolor_anim"
    )
    // A 2% enlargement marks the row under the finger.
    val animatedScale by animateFloatAsState(
        targetValue = if (isDragging) 1.02f else 1.0f,
        label = "scale_anim"
    )

    // The reported height is the layout height, including the divider, and is unaffected by the
    // graphicsLayer translation or scale below. The drag logic reads it from the map as the swap
    // threshold and the row centre.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates -> onHeightMeasured(coordinates.size.height) }
            .graphicsLayer {
                // Translation changes only where the row is drawn; its layout slot stays put, and
                // neighbours move only when the list order changes.
                translationY = dragOffset
                shadowElevation = animatedElevation.value
                scaleX = animatedScale
                scaleY = animatedScale
            }
            .background(animatedBgColor),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Fixed rows show a label icon instead of the drag handle, with no content
            // description.
            Icon(
                imageVector = if (canDrag) Icons.Default.DragIndicator else Icons.Default.Label,
                contentDescription = if (canDrag) "拖动排序" else null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (canDrag) 0.7f else 1f)
            )
            
            // Weight 1 lets the name take all space left between the icon and the buttons.
            Text(
                text = category,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            
            // The same isDeletable result gates both edit and delete, so a row is either fully
            // modifiable or neither.
            if (canModify) {
                IconButton(
                    onClick = onEdit,
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(Icons.Default.Edit, contentDescription = null)
                }
                Spacer(modifier = Modifier.width(4.dp))
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            } else {
                // 2 × 40 dp + 4 dp = 84 dp, the width of the two buttons and their gap, so names
                // and text widths match across both kinds of row.
                Spacer(modifier = Modifier.width(2 * 40.dp + 4.dp))
            }
        }
        // The inset is 16 + 24 + 16 = 56 dp, which is the row padding, icon and text padding, so
        // the divider starts under the name.
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp + 24.dp + 16.dp))
    }
}
