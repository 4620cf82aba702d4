/*
 * Shows an editable, reorderable list of clothing categories taken from
 * ClosetViewModel.categories, leaving out "全部". The view model's list is copied into a local state
 * list, and the LazyColumn renders that copy. A long-press drag on the list swaps rows in the
 * copy, auto-scrolls near the viewport edges and saves the new order once, when the drag ends.
 * Separate dialogs gather a name and call addCategory, editCategory or deleteCategory.
 * CategoryItem draws each row, applies the drag offset as a visual translation only, and reports
 * its measured height back to the screen for the swap test.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Label
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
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
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.valrera.looklog.viewmodels.ClosetViewModel
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

/**
 * The drag state below lives in remembered MutableState holders. The gesture lambdas therefore
 * always read current values, even though they are set up only once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryManagementScreen(
    navController: NavController,
    viewModel: ClosetViewModel = viewModel()
) {
    // Recomposes the screen and restarts the LaunchedEffect below whenever the view model's
    // category list emits a new value.
    val categoriesFromViewModel by viewModel.categories.collectAsState()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Holds the running auto-scroll coroutine. Each drag event and each drag end cancels it, so at
    // most one scroll loop runs at a time.
    val overscrollJob = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    val hapticFeedback = LocalHapticFeedback.current

    // The order the user sees and drags. Swaps change this list at once, and the view model only
    // hears about them when the drag finishes.
    val localSortableCategories = remember { mutableStateListOf<String>() }

    // Null means no drag is in progress. The key gates the sync in the LaunchedEffect, the
    // persistence at drag end and which row gets the offset.
    var draggedItemKey by remember { mutableStateOf<String?>(null) }
    // Pixel translation applied to the dragged row only, measured from the layout slot the row
    // currently occupies.
    var dragOffsetY by remember { mutableStateOf(0f) }
    // Distance in pixels from the dragged row's top to the touch point at drag start. It lets the
    // row's top be rebuilt from the pointer position.
    var touchOffsetYInItem by remember { mutableStateOf(0f) }
    // Pointer y at drag start, in the LazyColumn's own coordinates, because pointerInput is
    // attached to the list.
    var initialPointerY by remember { mutableStateOf(0f) }
    // Running sum of every dragAmount.y since drag start. The current pointer y is initialPointerY
    // plus this value.
    var totalDragDistanceY by remember { mutableStateOf(0f) }

    // Row heights in pixels, filled in by CategoryItem after layout. A category not measured yet
    // reads as 0 in the swap test.
    val itemHeights = remember { mutableStateMapOf<String, Int>() }

    LaunchedEffect(categoriesFromViewModel) {
        // "全部" is never shown or sorted on this screen, so it is stripped before any comparison.
        val newSortableCategories = categoriesFromViewModel.filterNot { it == "全部" }

        // With no drag in progress, the view model's order wins outright.
        if (draggedItemKey == null) {
            // The list is rebuilt only when content or order really differ, so an equal emission
            // causes no clear-and-refill of the list.
            if (localSortableCategories.toList() != newSortableCategories) {
                localSortableCategories.clear()
                localSortableCategories.addAll(newSortableCategories)
            }
        } else {
            // During a drag, the user's in-progress order is kept and only membership changes are
            // applied. For example, local [A, B, 未分类] with new data [B, C, 未分类] removes A and
            // inserts C, giving [B, C, 未分类].
            val currentDisplaySet = localSortableCategories.toSet()
            val newDataSet = newSortableCategories.toSet()
            val removed = currentDisplaySet.minus(newDataSet)
            val added = newDataSet.minus(currentDisplaySet)
            // Removing a category that is the one being dragged leaves draggedItemKey set. The
            // onDrag indexOf lookups then return -1 and no swap is made.
            removed.forEach { localSortableCategories.remove(it) }
            added.forEach {
                // Each new category goes just before "未分类" when that entry exists, otherwise at
                // the end. Several additions arrive in the set's iteration order.
                val categorizedIndex = localSortableCategories.indexOf("未分类")
                if (categorizedIndex != -1) localSortableCategories.add(categorizedIndex, it)
                else localSortableCategories.add(it)
            }
        }
    }

    // Only one flag is set by each button, and the three dialogs below are shown independently of
    // the list.
    var showAddDialog by remember { mutableStateOf(false) }
    var showEditDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // The category an edit or delete dialog acts on, set by the row's buttons before the dialog
    // opens.
    var selectedCategory by remember { mutableStateOf("") }
    // Text field content shared by the add and edit dialogs. onEdit prefills it with the current
    // name.
    var newCategoryName by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("分类管理") },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = { IconButton(onClick = { showAddDialog = true }) { Icon(Icons.Filled.Add, "添加分类") } }
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Text(
                text = "管理衣物分类",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )

            // all() is true on an empty list, so the empty message also shows when the view model
            // emits nothing. An emission of just ["全部"] shows it too.
            if (localSortableCategories.isEmpty() && categoriesFromViewModel.all { it == "全部" }) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("没有可用分类，点击右上角添加")
                }
            } else {
                // One gesture detector covers the whole list rather than each row. It finds the
                // touched row by hit-testing the visible item bounds.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // Keyed on Unit, so the detector survives recompositions instead of
                            // restarting mid-drag. Dragging starts only after a long press, which
                            // leaves plain vertical swipes to the list's own scrolling.
                            detectDragGesturesAfterLongPress(
                                onDragStart = { offset ->
                                    listState.layoutInfo.visibleItemsInfo.firstOrNull { itemInfo ->
                                        offset.y.toInt() in itemInfo.offset..(itemInfo.offset + itemInfo.size)
                                    }?.let { item ->
                                        val categoryKey = item.key as String
                                        // The hit row's key is cast to String, which relies on the
                                        // item key lambda below using the category name. The drag
                                        // starts only if that name is still in the local list.
                                        localSortableCategories.indexOf(categoryKey).takeIf { it != -1 }?.let {
                                            draggedItemKey = categoryKey
                                            initialPointerY = offset.y
                                            // For example, a press at y = 250 on a row whose
                                            // offset is 200 gives a touch offset of 50.
                                            touchOffsetYInItem = initialPointerY - item.offset.toFloat()
                                            totalDragDistanceY = 0f
                                            dragOffsetY = 0f
                                            // Haptic feedback confirms that a drag has begun,
                                            // since nothing moves until the pointer does.
                                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                        }
                                    }
                                },
                                onDragEnd = {
                                    overscrollJob.value?.cancel()
                                    overscrollJob.value = null
                                    if (draggedItemKey != null) {
                                        // The order is persisted once, when the drag ends or is
                                        // cancelled, not on every swap.
                                        viewModel.persistCategoryOrderUpdate(localSortableCategories.toList())
                                    }
                                    draggedItemKey = null
                                    dragOffsetY = 0f
                                    touchOffsetYInItem = 0f
                                    initialPointerY = 0f
                                    totalDragDistanceY = 0f
                                },
                                onDragCancel = {
                                    overscrollJob.value?.cancel()
                                    overscrollJob.value = null
                                    if (draggedItemKey != null) viewModel.persistCategoryOrderUpdate(localSortableCategories.toList())
                                    draggedItemKey = null
                                    dragOffsetY = 0f
                                    touchOffsetYInItem = 0f
                                    initialPointerY = 0f
                                    totalDragDistanceY = 0f
                                },
                                onDrag = { _, dragAmount ->
                                    draggedItemKey?.let { key ->
                                        totalDragDistanceY += dragAmount.y
                                        // Until the item's slot is read below, the drag offset is
                                        // the total pointer travel since the drag started.
                                        dragOffsetY = totalDragDistanceY

                                        // The viewport's end offset is used as its height for the
                                        // bottom edge zone.
                                        val viewportHeight = listState.layoutInfo.viewportEndOffset
                                        // Current pointer position, in the same coordinates as the
                                        // edge zones.
                                        val pointerYInViewport = initialPointerY + totalDragDistanceY
                                        // The edge zones are 80 px at the top and bottom of the
                                        // viewport. Speed grows linearly with depth into a zone.
                                        // For example, a pointer 40 px into the top zone gives
                                        // (80-40)/80*30 = 15, so the list scrolls by -15 per step.
                                        // At either edge, 60 px into the zone gives 22.5, which is
                                        // capped at 20.
                                        val threshold = 80f
                                        // A speed of zero means the pointer is outside both edge
                                        // zones, so no scroll loop is started.
                                        var scrollSpeed = 0f
                                        if (pointerYInViewport < threshold) {
                                            // The negative sign scrolls toward the top of the
                                            // list.
                                            scrollSpeed = -((threshold - pointerYInViewport) / threshold * 30f).coerceAtMost(20f)
                                        } else if (pointerYInViewport > viewportHeight - threshold) {
                                            // For example, with a viewport height of 1000, a
                                            // pointer at 960 is 40 px into the bottom zone, giving
                                            // (40/80)*30 = 15.
                                            scrollSpeed = (((pointerYInViewport - (viewportHeight - threshold)) / threshold) * 30f).coerceAtMost(20f)
                                        }
                                        // The previous loop is cancelled on every drag event. A
                                        // new one is started only if the pointer is still in a
                                        // zone, using the fresh speed.
                                        overscrollJob.value?.cancel()
                                        if (scrollSpeed != 0f) {
                                            // onDrag fires only when the pointer moves, so this
                                            // loop keeps the list scrolling while the finger rests
                                            // in an edge zone.
                                            overscrollJob.value = coroutineScope.launch {
                                                listState.scrollBy(scrollSpeed)
                                                while (true) {
                                                    // Steps about 16 ms apart, roughly one per frame at
                                                    // 60 Hz.
                                                    kotlinx.coroutines.delay(16)
                                                    // Re-reads the drag distance on each step, so moving
                                                    // the pointer out of the zone ends the loop. The
                                                    // viewport height is the value captured at launch.
                                                    val nextPointerY = initialPointerY + totalDragDistanceY
                                                    var nextSpeed = 0f
                                                    if (nextPointerY < threshold) nextSpeed = -((threshold - nextPointerY) / threshold * 30f).coerceAtMost(20f)
                                                    else if (nextPointerY > viewportHeight - threshold) nextSpeed = (((nextPointerY - (viewportHeight - threshold)) / threshold) * 30f).coerceAtMost(20f)
                                                    if (nextSpeed != 0f) {
                                                        val scrolled = listState.scrollBy(nextSpeed)
                                                        // A scroll that consumes under 0.1 px means the list
                                                        // has reached its end, so the loop stops instead of
                                                        // spinning.
                                                        if (scrolled.absoluteValue < 0.1f) break
                                                    } else { break }
                                                }
                                            }
                                        }
                                        // Subtracted from layout offsets so the dragged row and
                                        // the other rows are compared in the same frame.
                                        val viewportStartY = listState.layoutInfo.viewportStartOffset
                                        // Only visible rows are searched. If the dragged row's
                                        // slot has scrolled out of view, the find fails and this
                                        // event skips the swap check, leaving the offset as the
                                        // total travel set above.
                                        val itemsInfo = listState.layoutInfo.visibleItemsInfo
                                        // The slot is the laid-out row at the item's index in the
                                        // local order, which a layout not yet redone after a swap
                                        // still shows at the place the item now takes.
                                        val draggingItemInitialOffset = itemsInfo.find { it.index == localSortableCategories.indexOf(key) }?.offset ?: return@let
                                        // The drag offset is measured from the item's current slot:
                                        // its top at drag start plus the pointer travel, minus the
                                        // slot's layout offset.
                                        dragOffsetY = initialPointerY - touchOffsetYInItem + totalDragDistanceY - draggingItemInitialOffset
                                        // The top position is the layout offset minus the viewport
                                        // start, plus the drag offset.
                                        val draggingItemActualVisualTop = (draggingItemInitialOffset.toFloat() - viewportStartY) + dragOffsetY
                                        // An unmeasured row counts as zero height, so its bottom
                                        // edge equals its top.
                                        val draggedItemHeight = itemHeights[key] ?: 0
                                        val draggingItemActualVisualBottom = draggingItemActualVisualTop + draggedItemHeight
                                        // For example, a slot at offset 100 with height 100
                                        // dragged by 60 has its bottom at 260. The next row at
                                        // offset 200 with size 100 has its centre at 250, and 260
                                        // > 250 makes it the target.
                                        val targetItem = itemsInfo.firstOrNull { other ->
                                            val otherKey = other.key as String
                                            // The dragged row is never its own target.
                                            if (otherKey == key) return@firstOrNull false
                                            // Converts the other row's layout offset into the same
                                            // viewport-relative frame as the dragged row's edges.
                                            val otherVisualTop = other.offset.toFloat() - viewportStartY
                                            val otherVisualCenterY = otherVisualTop + other.size / 2f
                                            // When moving down, the dragged item's bottom edge is
                                            // compared with the centre of each item below it. When
                                            // moving up, its top edge is compared with the items
                                            // above it. The first visible item in list order that
                                            // meets the test becomes the swap target.
                                            if (dragOffsetY > 0) other.offset > draggingItemInitialOffset && draggingItemActualVisualBottom > otherVisualCenterY
                                            else other.offset < draggingItemInitialOffset && draggingItemActualVisualTop < otherVisualCenterY
                                        }
                                        // At most one swap happens per drag event. A fast drag
                                        // past several rows moves one slot each time onDrag fires.
                                        if (targetItem != null) {
                                            val fromIndex = localSortableCategories.indexOf(key)
                                            val toIndex = localSortableCategories.indexOf(targetItem.key as String)
                                            // Both names must still be present and distinct. A
                                            // category removed by the sync above during a drag
                                            // gives -1 here and stops the swap.
                                            if (fromIndex != -1 && toIndex != -1 && fromIndex != toIndex) {
                                                // The item takes the target's slot, so the offset is
                                                // measured from there from now on.
                                                val item = localSortableCategories.removeAt(fromIndex)
                                                // Remove then insert at the target's old index moves
                                                // the item either way. For example, [A, B, C] moving
                                                // A from 0 to 1 becomes [B, C] and then [B, A, C].
                                                localSortableCategories.add(toIndex, item)
                                                // For example, a slot at 100, a target at 200 and an
                                                // offset of 60 become 60 + (100 - 200) = -40. The
                                                // row still draws at 200 - 40 = 160, so it does not
                                                // jump.
                                                dragOffsetY += draggingItemInitialOffset - targetItem.offset
                                            }
                                        }
                                    }
                                }
                            )
                        }
                ) {
                    // Keys are the category names. LazyColumn rejects duplicate keys, so the list
                    // must not hold the same name twice, and the drag code's String casts depend
                    // on this key.
                    itemsIndexed(items = localSortableCategories, key = { _, category -> category }) { _, category ->
                        CategoryItem(
                            category = category,
                            isDragging = draggedItemKey == category,
                            dragOffset = if (draggedItemKey == category) dragOffsetY else 0f,
                            onHeightMeasured = { height -> itemHeights[category] = height },
                            canModify = true,
                            canDrag = true,
                            onEdit = { selectedCategory = category; newCategoryName = category; showEditDialog = true },
                            onDelete = { selectedCategory = category; showDeleteDialog = true }
                        )
                    }
                }
            }
        }
    }

    // Closing this dialog any way other than Add clears the typed name. Cancel only hides it.
    if (showAddDialog) {
        // Remembered with its keys, so the dismiss callback is rebuilt when the dialog flag or the
        // text changes.
        val onDismissAdd = remember(showAddDialog, newCategoryName) { { showAddDialog = false; newCategoryName = "" } }
        // Add ignores blank or whitespace-only names and leaves the dialog open. A valid name is
        // passed to addCategory as typed, without trimming.
        AlertDialog(
            onDismissRequest = onDismissAdd,
            title = { Text("添加新分类") },
            text = { OutlinedTextField(value = newCategoryName, onValueChange = { newCategoryName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("分类名称") }) },
            confirmButton = { TextButton(onClick = remember(newCategoryName, viewModel, showAddDialog) { { if (newCategoryName.isNotBlank()) { viewModel.addCategory(newCategoryName); newCategoryName = ""; showAddDialog = false } } }) { Text("添加") } },
            dismissButton = { TextButton(onClick = remember { { showAddDialog = false } }) { Text("取消") } }
        )
    }

    // The field starts with the old name, because onEdit copies selectedCategory into
    // newCategoryName before opening this dialog.
    if (showEditDialog) {
        val onDismissEdit = remember(showEditDialog) { { showEditDialog = false } }
        // Save ignores blank names. Otherwise it passes the old and new names to editCategory,
        // then clears the text and closes.
        AlertDialog(
            onDismissRequest = onDismissEdit,
            title = { Text("编辑分类") },
            text = { OutlinedTextField(value = newCategoryName, onValueChange = { newCategoryName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("分类名称") }) },
            confirmButton = { TextButton(onClick = remember(viewModel, selectedCategory, newCategoryName) { { if (newCategoryName.isNotBlank()) { viewModel.editCategory(selectedCategory, newCategoryName); newCategoryName = ""; showEditDialog = false } } }) { Text("保存") } },
            dismissButton = { TextButton(onClick = remember { { showEditDialog = false } }) { Text("取消") } }
        )
    }

    // The confirm button calls deleteCategory with selectedCategory directly, with no further
    // check on this screen.
    if (showDeleteDialog) {
        val onDismissDelete = remember(showDeleteDialog) { { showDeleteDialog = false } }
        AlertDialog(
            onDismissRequest = onDismissDelete,
            title = { Text("删除分类") },
            text = { Text("确定要删除「${selectedCategory}」分类吗？\n该分类下的衣物将移至「未分类」。") },
            confirmButton = { TextButton(onClick = remember(viewModel, selectedCategory, showDeleteDialog) { { viewModel.deleteCategory(selectedCategory); showDeleteDialog = false } }) { Text("删除") } },
            dismissButton = { TextButton(onClick = remember { { showDeleteDialog = false } }) { Text("取消") } }
        )
    }
}

/**
 * Renders one category row. The screen decides the drag state and offset, and this function only
 * turns them into animation and drawing.
 */
@Composable
fun CategoryItem(
    category: String,
    isDragging: Boolean,
    dragOffset: Float,
    onHeightMeasured: (Int) -> Unit,
    canModify: Boolean,
    canDrag: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // The three animations ease between the resting and dragging looks when isDragging flips,
    // rather than snapping.
    val elevation by animateDpAsState(
        targetValue = if (isDragging) 4.dp else 0.dp, label = "elevation_anim"
    )
    val backgroundColor by animateColorAsState(
        targetValue = if (isDragging) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f) else Color.Transparent,
        label = "bgcolor_anim"
    )
    // A 2% enlargement makes the lifted row stand out from its neighbours.
    val itemScale by animateFloatAsState(
        targetValue = if (isDragging) 1.02f else 1.0f, label = "scale_anim"
    )

    // Remembered per callback, so the same lambda is reused while onHeightMeasured is unchanged.
    // After each placement it reports the row's pixel height.
    val onHeightMeasuredLambda = remember(onHeightMeasured) { { coordinates: LayoutCoordinates -> onHeightMeasured(coordinates.size.height) } }
    // The background comes after graphicsLayer, so it is drawn inside the layer and moves and
    // scales together with the row.
    val modifierChain = Modifier
        .fillMaxWidth()
        .onGloballyPositioned(onHeightMeasuredLambda)
        .graphicsLayer {
            // The translation affects drawing only. The row keeps its layout slot, which is why
            // the screen measures the drag offset from that slot.
            translationY = dragOffset
            shadowElevation = elevation.value
            scaleX = itemScale
            scaleY = itemScale
        }
        .background(backgroundColor)

    Column(
        modifier = modifierChain
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The screen always passes canDrag = true, so the drag handle is the icon shown here.
            Icon(
                imageVector = if (canDrag) Icons.Filled.DragIndicator else Icons.Filled.Label,
                contentDescription = if (canDrag) "拖动排序" else null,
                modifier = Modifier.size(24.dp),
                tint = LocalContentColor.current.copy(alpha = if (canDrag) 0.7f else 1f)
            )
            Text(
                text = category,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            // The screen always passes canModify = true. The placeholder branch keeps the text
            // width unchanged for rows without buttons.
            if (canModify) {
                IconButton(
                    onClick = onEdit,
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Edit,
                        contentDescription = "编辑分类"
                    )
                }
                // With two 40 dp buttons, this gap makes the button group 84 dp wide, matching the
                // placeholder width below.
                Spacer(modifier = Modifier.width(4.dp))
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = "删除分类",
                        tint = MaterialTheme.colorScheme.error
                    )
                }
            } else {
                // 占位符，保持布局对齐
                Spacer(modifier = Modifier.width(2 * 40.dp + 4.dp))
            }
        }
        // The start padding adds up to 56 dp: the row's 16 dp padding, the 24 dp icon and the
        // text's 16 dp start padding.
        Divider(modifier = Modifier.padding(start = 16.dp + 24.dp + 16.dp)) // Aligns with the text after the icon
    }
}
