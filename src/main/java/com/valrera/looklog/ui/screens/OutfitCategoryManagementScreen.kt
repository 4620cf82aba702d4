/*
 * Shows the outfit categories from OutfitViewModel as a reorderable list, with dialogs to add,
 * edit and delete them. The category names from the view model, minus the "全部" entry, are copied
 * into a local snapshot list, and the LazyColumn renders that list. A LaunchedEffect keeps the
 * copy in step with the view model: it replaces the copy while idle, and during a drag it applies
 * only additions and removals. Each row writes its measured height into a shared map, which the
 * list-level drag detector reads along with the list state, the pointer holders and the dragged
 * key. Dialog flags, the selected name, the typed name and the chosen type live in remembered
 * state objects that are passed as holders to the action builders, so confirm handlers read
 * current values.
 */
package com.valrera.looklog.ui.screens

import android.util.Log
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valrera.looklog.model.OutfitCategoryType
import com.valrera.looklog.viewmodels.OutfitViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun OutfitCategoryManagementScreen(
    onBack: () -> Unit,
    viewModel: OutfitViewModel = viewModel()
) {
    // Kept as a State object rather than only a delegate, so AddCategoryAction can be given the
    // holder and read the latest list when it runs.
    val categoriesState = viewModel.categories.collectAsState()
    val categoriesFromViewModel by categoriesState
    val categoryTypes by viewModel.categoryTypes.collectAsState()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Holds a Job or null, shared with the drag detector through the holder so the reference
    // survives recomposition.
    val overscrollJob = remember { mutableStateOf<Job?>(null) }
    val hapticFeedback = LocalHapticFeedback.current

    // The screen owns this order, so a drag can reorder rows at once without waiting for the view
    // model to emit.
    val localSortableCategories = remember { mutableStateListOf<String>() }

    // Name of the row being dragged, or null when no drag is active; it picks the isDragging row
    // and the sync branch in the effect below.
    val draggedItemKey = remember { mutableStateOf<String?>(null) }
    // Pointer bookkeeping lives in remembered holders so the gesture coroutine and the composition
    // share one value; only dragOffsetY reaches the UI, as the dragged row's translation.
    val dragOffsetY = remember { mutableStateOf(0f) }
    val touchOffsetYInItem = remember { mutableStateOf(0f) }
    val initialPointerY = remember { mutableStateOf(0f) }
    val totalDragDistanceY = remember { mutableStateOf(0f) }

    // Row heights in pixels, keyed by category name and filled from each row's
    // onGloballyPositioned callback.
    val itemHeights = remember { mutableStateMapOf<String, Int>() }

    // Keyed on the list itself, so the effect restarts only when the view model emits a list that
    // is not equal to the previous one.
    LaunchedEffect(categoriesFromViewModel) {
        Log.d("OutfitCategoryMgmt", "Categories from ViewModel updated: $categoriesFromViewModel")

        // For example, ["全部", "A", "B"] becomes ["A", "B"]; this is the only place the entry is
        // dropped for the rows.
        val newSortableFromVM = categoriesFromViewModel.filter { it != "全部" }

        // Idle case: the copy is replaced wholesale, so a committed reorder from the view model
        // (local [A,B,C], new [B,A,C]) wins; equal lists are left alone to avoid a needless
        // change.
        if (draggedItemKey.value == null && localSortableCategories.toList() != newSortableFromVM) {
            // 没在拖动，且本地列表与VM列表不一致，直接用VM列表更新
            localSortableCategories.clear()
            localSortableCategories.addAll(newSortableFromVM)
        } else if (draggedItemKey.value != null) {
            // 正在拖动，只增量更新，避免打乱用户当前拖动体验
            val currentSet = localSortableCategories.toSet()
            // Mid-drag, only set differences are applied; with current {A,B,C} and new {A,C,D}, B
            // is removed and D is appended at the end, while the view model's order is ignored
            // until a later emission.
            val newSet = newSortableFromVM.toSet()
            val removed = currentSet - newSet
            val added = newSet - currentSet
            removed.forEach { localSortableCategories.remove(it) }
            added.forEach { localSortableCategories.add(it) }
        }
        // A renamed or deleted name's height would otherwise count towards every row's top.
        itemHeights.keys.retainAll(newSortableFromVM.toSet())
    }

    // Holders are kept as objects for the action builders, and the `by` delegates are used for
    // local reads and writes.
    val showAddDialogState = remember { mutableStateOf(false) }
    var showAddDialog by showAddDialogState
    val showEditDialogState = remember { mutableStateOf(false) }
    var showEditDialog by showEditDialogState
    var showDeleteDialog by remember { mutableStateOf(false) }
    val selectedCategoryState = remember { mutableStateOf("") }
    var selectedCategory by selectedCategoryState
    val newCategoryNameState = remember { mutableStateOf("") }
    var newCategoryName by newCategoryNameState
    val newCategoryTypeState = remember { mutableStateOf(OutfitCategoryType.NORMAL) }
    var newCategoryType by newCategoryTypeState

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("管理分类") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回") }
                },
                actions = {
                    IconButton(onClick = { showAddDialog = true }) {
                        Icon(Icons.Filled.Add, "添加分类")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            Text(
                text = "管理搭配分类",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )

            // The empty message needs both lists to be empty, so a view-model list that has not
            // yet been copied still shows the (briefly empty) LazyColumn.
            if (localSortableCategories.isEmpty() && categoriesFromViewModel.none { it != "全部" }) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("没有可用分类，点击右上角添加")
                }
            } else {
                // pointerInput(Unit) never restarts its gesture coroutine, so the detector must
                // read everything through the holders and the snapshot list rather than through
                // captured values.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // The pressed row is found by testing the pointer's y against the
                            // visible rows' viewport offsets. Rows whose key is not in the
                            // sortable list cannot be dragged.
                            detectOutfitCategoryDragGestures(
                                listState, localSortableCategories, itemHeights, hapticFeedback,
                                initialPointerY, touchOffsetYInItem, totalDragDistanceY, draggedItemKey,
                                overscrollJob, viewModel, coroutineScope, dragOffsetY
                            )
                        }
                ) {
                    // Using the name as the key keeps each row's identity across reorders; Compose
                    // rejects duplicate keys, so names in the list must be unique.
                    items(localSortableCategories, key = { it }) { category ->
                        val isDragging = category == draggedItemKey.value
                        // This screen passes true for both canModify and canDrag, so every row
                        // shows the drag handle and the edit and delete buttons.
                        OutfitCategoryItem(
                            category = category,
                            isDragging = isDragging,
                            dragOffset = if (isDragging) dragOffsetY.value else 0f,
                            onHeightMeasured = { itemHeights[category] = it },
                            canModify = true,
                            canDrag = true,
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
    }

    if (showAddDialog) {
        // Dismissing from outside clears only the name, while Cancel also resets the type to
        // NORMAL; confirm goes through AddCategoryAction, which receives the name, list, type and
        // visibility holders.
        AlertDialog(
            onDismissRequest = { showAddDialog = false; newCategoryName = "" },
            confirmButton = {
                TextButton(onClick = AddCategoryAction(viewModel, newCategoryNameState, categoriesState, newCategoryTypeState, showAddDialogState)) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog = false; newCategoryName = ""; newCategoryType = OutfitCategoryType.NORMAL }) { Text("取消") } },
            title = { Text("添加新分类") },
            text = {
                Column(Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        value = newCategoryName,
                        onValueChange = { newCategoryName = it },
                        label = { Text("分类名称") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("分类模式", style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The add dialog's radio buttons write the shared type holder directly, so
                        // its value is whatever was last chosen.
                        RadioButton(
                            selected = newCategoryType == OutfitCategoryType.NORMAL,
                            onClick = { newCategoryType = OutfitCategoryType.NORMAL }
                        )
                        Text("搭配", Modifier.padding(end = 12.dp))
                        RadioButton(
                            selected = newCategoryType == OutfitCategoryType.INSPIRATION,
                            onClick = { newCategoryType = OutfitCategoryType.INSPIRATION }
                        )
                        Text("灵感")
                    }
                }
            }
        )
    }

    if (showEditDialog) {
        AlertDialog(
            onDismissRequest = { showEditDialog = false; newCategoryName = "" },
            confirmButton = {
                TextButton(onClick = EditCategoryAction(viewModel, newCategoryNameState, selectedCategoryState, newCategoryTypeState, showEditDialogState)) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showEditDialog = false; newCategoryName = ""; newCategoryType = OutfitCategoryType.NORMAL }) { Text("取消") } },
            title = { Text("编辑分类名称") },
            text = {
                Column(Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        value = newCategoryName,
                        onValueChange = { newCategoryName = it },
                        label = { Text("新的分类名称") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))
                    // Categories with no entry in the type map are treated as NORMAL.
                    val current = categoryTypes[selectedCategory] ?: OutfitCategoryType.NORMAL
                    // Keyed on selectedCategory and discarded when the dialog leaves composition,
                    // so each opening starts from the selected category's stored type.
                    var editType by remember(selectedCategory) { mutableStateOf(current) }
                    Text("分类模式", style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = editType == OutfitCategoryType.NORMAL,
                            onClick = { editType = OutfitCategoryType.NORMAL }
                        )
                        Text("搭配", Modifier.padding(end = 12.dp))
                        RadioButton(
                            selected = editType == OutfitCategoryType.INSPIRATION,
                            onClick = { editType = OutfitCategoryType.INSPIRATION }
                        )
                        Text("灵感")
                    }
                    // Runs on first composition as well as on each change, so the shared type
                    // matches the stored type even when no radio button is tapped before
                    // EditCategoryAction reads it.
                    LaunchedEffect(editType) { newCategoryType = editType }
                }
            }
        )
    }

    // Confirm calls deleteCategory with the selected name and then closes the dialog.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = { TextButton(onClick = { viewModel.deleteCategory(selectedCategory); showDeleteDialog = false }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }) { Text("取消") } },
            title = { Text("确认删除") },
            text = { Text("确定要删除「$selectedCategory」分类吗？\n该分类下的搭配将移至其他分类。") }
        )
    }
}

/**
 * Draws one category row: a handle or label icon, the name, and either the edit and delete buttons
 * or a spacer of the same width, with a lifted look while dragged.
 */
@Composable
fun OutfitCategoryItem(
    category: String,
    isDragging: Boolean,
    dragOffset: Float,
    onHeightMeasured: (Int) -> Unit,
    canModify: Boolean,
    canDrag: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // The three values animate between the resting state (0 dp, transparent, scale 1.0) and the
    // dragged state (4 dp, tinted container, scale 1.02).
    val animatedElevation by animateDpAsState(if (isDragging) 4.dp else 0.dp, label = "elevation_anim")
    val animatedBgColor by animateColorAsState(
        if (isDragging) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f) else Color.Transparent,
        label = "bgcolor_anim"
    )
    val animatedScale by animateFloatAsState(if (isDragging) 1.02f else 1.0f, label = "scale_anim")

    Column(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { onHeightMeasured(it.size.height) }
            .graphicsLayer {
                // The translation moves only the drawing, so neighbouring rows keep their layout
                // positions while the dragged row follows the pointer.
                translationY = dragOffset
                shadowElevation = animatedElevation.value
                scaleX = animatedScale
                scaleY = animatedScale
            }
            .background(animatedBgColor)
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The drag handle gets a content description only when dragging is allowed; the label
            // icon is decorative.
            Icon(
                imageVector = if (canDrag) Icons.Filled.DragIndicator else Icons.Filled.Label,
                contentDescription = if (canDrag) "拖动排序" else null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (canDrag) 0.7f else 1.0f)
            )
            Text(category, Modifier.weight(1f).padding(start = 16.dp), style = MaterialTheme.typography.bodyLarge)
            if (canModify) {
                IconButton(onClick = onEdit, modifier = Modifier.size(40.dp)) { Icon(Icons.Filled.Edit, "编辑") }
                Spacer(Modifier.width(4.dp))
                IconButton(onClick = onDelete, modifier = Modifier.size(40.dp)) { Icon(Icons.Filled.Delete, "删除") }
            } else {
                // 40 × 2 + 4 = 84 dp, the width of the two buttons plus their spacer, so the name
                // column has the same width whether or not buttons are shown.
                Spacer(Modifier.width( (40 * 2).dp + 4.dp))
            }
        }
        // The 56 dp inset is 16 dp row padding + 24 dp icon + 16 dp text padding, so the divider
        // starts under the category name.
        HorizontalDivider(Modifier.padding(start = 56.dp))
    }
}
