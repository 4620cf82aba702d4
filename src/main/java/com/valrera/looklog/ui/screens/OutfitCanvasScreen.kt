package com.valrera.looklog.ui.screens

import android.graphics.Rect
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.OutfitCard
import java.util.UUID

// Toggle for canvas diagnostics logging; disabled by default.
private const val CANVAS_DEBUG_LOGGING = false

/**
 * The block runs only when CANVAS_DEBUG_LOGGING is true. With the flag false it never runs.
 */
private fun canvasDebugLog(block: () -> Unit) {
    if (CANVAS_DEBUG_LOGGING) {
        block()
    }
}

/**
 * Returns the receiver unchanged, so applying it has no effect on layout.
 */
private fun Modifier.canvasSizeLogger(label: String): Modifier = this

/**
 * Applied to items added from the picker and to pre-selected items that have no saved transform.
 */
private const val DEFAULT_CANVAS_ITEM_SCALE = 1.4f

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OutfitCanvasScreen(
    allClothingItems: List<ClothingItem>,
    preSelectedItems: List<ClothingItem> = emptyList(),
    isEditMode: Boolean = false,
    existingOutfit: OutfitCard? = null,
    selectedCategory: String = "日常",
    availableCategories: List<String> = listOf("日常", "工作", "运动", "正式"),
    onSave: (OutfitCard) -> Unit,
    onDismiss: () -> Unit
) {
    val canvasItems = remember { mutableStateListOf<CanvasItem>() }
    var showClothingPicker by remember { mutableStateOf(false) }
    // Null until BoxWithConstraints reports its constraints. Initial placement and the save area
    // both wait on it.
    var canvasSize by remember { mutableStateOf<IntSize?>(null) }
    // 用于跟踪当前选中的item的ID，而不是具体的CanvasItem对象
    var selectedItemId by remember { mutableStateOf<UUID?>(null) }
    var showNamingDialog by remember { mutableStateOf(false) }
    // In edit mode the name field starts with the existing outfit's name. Otherwise it starts
    // empty.
    var outfitName by remember { mutableStateOf(existingOutfit?.name ?: "") }
    var capturedOutfitBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    // State for the selected category
    var currentSelectedCategory by remember { mutableStateOf(selectedCategory) }
    val density = LocalDensity.current
    val context = LocalContext.current

    // Calculate the save area bounds within the canvas
    val saveAreaBounds = remember {
        // Recomputed whenever canvasSize changes. Stays null until the canvas has been measured.
        derivedStateOf {
            canvasSize?.let { size ->
                // 3:4 aspect ratio for outfit viewing
                val aspectRatio = 3f / 4f
                val canvasAspectRatio = size.width.toFloat() / size.height.toFloat()

                val saveAreaWidth: Int
                val saveAreaHeight: Int

                // Fit a 3:4 frame inside the canvas. On a wider canvas the height sets the size,
                // and on a taller one the width does. For a 1080x1920 canvas the ratio is 0.5625,
                // so the frame is 972 wide (90%) and 1296 tall.
                if (canvasAspectRatio > aspectRatio) {
                    // On a 1600x1000 canvas this gives a height of 850 (85%) and a width of 637,
                    // since 637.5 is truncated by toInt.
                    saveAreaHeight = (size.height * 0.85f).toInt()
                    saveAreaWidth = (saveAreaHeight * aspectRatio).toInt()
                } else {
                    saveAreaWidth = (size.width * 0.9f).toInt()
                    saveAreaHeight = (saveAreaWidth / aspectRatio).toInt()
                }

                // Center horizontally. For 1080x1920 this gives offsetX (1080-972)/2 = 54 and
                // offsetY (1920-1296)/6 = 104, so the bounds are (54, 104, 1026, 1400).
                val offsetX = (size.width - saveAreaWidth) / 2
                // 除以 6 使虚线框偏上，底部留出空间放置其他内容
                val offsetY = (size.height - saveAreaHeight) / 6

                val bounds = Rect(
                    offsetX,
                    offsetY,
                    offsetX + saveAreaWidth,
                    offsetY + saveAreaHeight
                )

                bounds
            }
        }
    }

    val selectedItem = remember {
        derivedStateOf {
            // Selection is resolved by ID on every list change, so removing the item makes this
            // null and hides the control panel.
            canvasItems.find { it.id == selectedItemId }
        }
    }

    // 计算选中项的索引
    val selectedItemIndex = remember {
        derivedStateOf {
            val item = selectedItem.value
            if (item != null) {
                // -1 means nothing is selected.
                canvasItems.indexOfFirst { it.id == item.id }
            } else {
                -1
            }
        }
    }

    // Initialize canvas with pre-selected items or load existing transforms
    LaunchedEffect(preSelectedItems, canvasSize, existingOutfit) {
        // The effect reruns when canvasSize changes from null to a size, so filling waits for
        // measurement. The isEmpty check keeps later size changes, such as a rotation, from adding
        // the items a second time.
        if (preSelectedItems.isNotEmpty() && canvasItems.isEmpty() && canvasSize != null) {
            preSelectedItems.forEach { item ->
                val existingTransform = if (isEditMode && existingOutfit != null) {
                    existingOutfit.clothingTransforms.find { it.clothingItemId == item.id }
                } else null

                val position = if (existingTransform != null) {
                    Offset(existingTransform.offsetX, existingTransform.offsetY)
                } else {
                    // For new items, use centered placement
                    canvasSize?.let { canvas ->
                        val bitmap = item.imageData
                        val size = if (bitmap != null) {
                            calculateImageDisplaySizeForBitmap(bitmap.width, bitmap.height, density)
                        } else {
                            // Fallback size for items with no image data.
                            IntSize(200, 200)
                        }
                        // The offset is the item's top-left corner. For a 1080x1920 canvas and the
                        // 200x200 fallback size it is (440, 860), which centers the item.
                        Offset(
                            x = canvas.width / 2f - size.width / 2f,
                            y = canvas.height / 2f - size.height / 2f
                        )
                    } ?: Offset.Zero
                }

                canvasItems.add(
                    CanvasItem(
                        clothingItem = item,
                        position = position,
                        scale = existingTransform?.scale ?: DEFAULT_CANVAS_ITEM_SCALE,
                        rotation = existingTransform?.rotation ?: 0f
                    )
                )
            }
        }
    }

    // Naming dialog shown before saving the outfit
    if (showNamingDialog) {
        AlertDialog(
            onDismissRequest = { showNamingDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showNamingDialog = false
                }) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showNamingDialog = false
                }) {
                    Text("取消")
                }
            },
            title = {
                Text(if (isEditMode) "修改搭配名称" else "为搭配命名")
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    val titleText = if (isEditMode) "请修改搭配信息" else "请为这个搭配设置信息！"
                    Text(titleText)

                    Spacer(modifier = Modifier.height(16.dp))
                    OutlinedTextField(
                        value = outfitName,
                        onValueChange = { outfitName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("搭配名称") },
                        placeholder = { Text("输入搭配名称") },
                        singleLine = true
                    )

                    Spacer(modifier = Modifier.height(16.dp))
                    // Category Selection Dropdown
                    var expandedCategoryMenu by remember { mutableStateOf(false) }
                    ExposedDropdownMenuBox(
                        expanded = expandedCategoryMenu,
                        onExpandedChange = { expandedCategoryMenu = !expandedCategoryMenu },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        OutlinedTextField(
                            value = currentSelectedCategory,
                            onValueChange = {},
                            readOnly = true,
                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                        )
                        ExposedDropdownMenu(
                            expanded = expandedCategoryMenu,
                            onDismissRequest = { expandedCategoryMenu = false }
                        ) {
                            // Entries come only from availableCategories. Choosing one updates the
                            // current category and closes the menu.
                            availableCategories.forEach { category ->
                                DropdownMenuItem(
                                    text = { Text(category) },
                                    onClick = {
                                        currentSelectedCategory = category
                                        expandedCategoryMenu = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    // The outer Box lets the control card overlay the Scaffold content, anchored at the bottom
    // start.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(if (isEditMode) "编辑搭配" else "新建搭配")
                    },
                    navigationIcon = {
                        TextButton(onClick = onDismiss) {
                            Text("取消")
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = {
                                showNamingDialog = true
                            }
                        ) {
                            Text("保存")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                )
            },
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { showClothingPicker = true }
                ) {
                    Text("+")
                }
            }
        ) { paddingValues ->
            BoxWithConstraints(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize()
                    .background(Color.Gray.copy(alpha = 0.2f))
                    .pointerInput(Unit) {
                        // Tapping empty canvas clears the selection
                        detectTapGestures(onTap = { selectedItemId = null })
                    }
            ) {
                // Set canvas size to fill the entire BoxWithConstraints area
                canvasSize = IntSize(constraints.maxWidth, constraints.maxHeight)

                if (showClothingPicker) {
                    ClothingPickerDialog(
                        allClothingItems = allClothingItems,
                        onItemSelected = { clothingItem ->
                            // Default position - bottom center of canvas
                            val bitmap = clothingItem.imageData
                            val size = if (bitmap != null) {
                                calculateImageDisplaySizeForBitmap(bitmap.width, bitmap.height, density)
                            } else {
                                IntSize(200, 200)
                            }
                            val defaultX = canvasSize!!.width / 2 - size.width / 2
                            val defaultY = 1000  // 接近底部

                            canvasItems.add(
                                CanvasItem(
                                    clothingItem = clothingItem,
                                    position = Offset(defaultX.toFloat(), defaultY.toFloat()),
                                    scale = DEFAULT_CANVAS_ITEM_SCALE
                                )
                            )
                            showClothingPicker = false
                        },
                        onDismiss = { showClothingPicker = false }
                    )
                }
            }
        }

        // The panel is shown only while the selected ID still matches an item in the list.
        val selectedItemValue = selectedItem.value
        if (selectedItemValue != null) {
            Card(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                    .width(300.dp),
                elevation = CardDefaults.cardElevation(
                    defaultElevation = 8.dp
                ),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
                )
            ) {
                CompactControlPanel(
                    selectedItem = selectedItemValue,
                    selectedItemIndex = selectedItemIndex.value,
                    totalItems = canvasItems.size,
                    onMoveUp = { _ ->
                        // 上移一层（列表中后移）
                        val index = canvasItems.indexOfFirst { it.id == selectedItemValue.id }
                        if (index >= 0 && index < canvasItems.lastIndex) {
                            // Later list positions are drawn higher in the stack. The lastIndex
                            // check stops an item that is already on top. Removing and then
                            // inserting at index + 1 swaps it with its neighbour, so [A, B, C]
                            // moving B becomes [A, C, B].
                            canvasItems.removeAt(index)
                            canvasItems.add(index + 1, selectedItemValue)
                        }
                    },
                    onMoveDown = { _ ->
                        // 下移一层（列表中前移）
                        val index = canvasItems.indexOfFirst { it.id == selectedItemValue.id }
                        if (index > 0) {
                            // The index > 0 check stops an item that is already at the bottom. For
                            // [A, B, C], moving B gives [B, A, C].
                            canvasItems.removeAt(index)
                            canvasItems.add(index - 1, selectedItemValue)
                        }
                    },
                    onRemove = { _ ->
                        canvasItems.remove(selectedItemValue)
                    }
                )
            }
        }
    }
}
