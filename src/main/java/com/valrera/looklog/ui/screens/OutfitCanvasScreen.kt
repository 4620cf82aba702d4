/*
 * Builds a screen where clothing items are laid out on a canvas, moved, rotated, scaled and
 * restacked, then saved as an OutfitCard. OutfitCanvasScreen owns all shared state: the ordered
 * canvasItems list, the selected item id, the measured canvas size, the captured bitmap and the
 * dialog flags. It passes the raw State holders to helper lambdas so that they can read and write
 * the same values. Items are seeded only once the canvas size is known. The naming dialog then
 * builds the card from the captured bitmap and each item's offset, scale and rotation.
 * CompactControlPanel edits the selected item through callbacks, and TransformableClothingItem
 * draws one item and reports its drags.
 */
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
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.ClothingTransform
import com.valrera.looklog.model.OutfitCard
import java.util.UUID
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.valrera.looklog.utils.ImageFileManager
import java.io.File
import kotlin.math.roundToInt

// Toggle for canvas diagnostics logging; disabled by default.
private const val CANVAS_DEBUG_LOGGING = false

/**
 * Runs the block only while CANVAS_DEBUG_LOGGING is true, so logging code can stay in place and
 * cost nothing but a lambda when the flag is off.
 */
private fun canvasDebugLog(block: () -> Unit) {
    if (CANVAS_DEBUG_LOGGING) {
        block()
    }
}

private fun Modifier.canvasSizeLogger(label: String): Modifier = this

/**
 * Starting scale for a newly placed item, and for an edit-mode item that has no saved transform; a
 * saved transform's scale always takes precedence.
 */
private const val DEFAULT_CANVAS_ITEM_SCALE = 1.4f

/**
 * The pixel size a canvas item shows at before its scale: the bitmap fitted inside the 200dp box
 * that TransformableClothingItem gives it, never enlarged.
 */
internal fun calculateImageDisplaySizeForBitmap(width: Int, height: Int, density: Density): IntSize {
    // Converts the 200dp box to pixels for this screen density; at a density of 2.625 it comes to
    // 525px.
    val maxPx = with(density) { 200.dp.toPx() }
    // Taking the minimum with 1 means a bitmap is only ever shrunk, never enlarged. A 1000x500
    // bitmap at 525px gives min(1, 0.525, 1.05) = 0.525, so it displays at 525x262 after toInt
    // truncation. An 80x60 bitmap keeps ratio 1 and stays at 80x60. A zero dimension divides to
    // Infinity, so the other side alone decides the ratio.
    val ratio = minOf(1f, maxPx / width, maxPx / height)
    return IntSize((width * ratio).toInt(), (height * ratio).toInt())
}

/**
 * Holds the editor state and wires it to the dialog, top bar, canvas and control card. In edit
 * mode, existingOutfit supplies saved transforms and its id, so a save reuses that id.
 * preSelectedItems are the items that get placed on the canvas, and allClothingItems is passed
 * through to the canvas content.
 */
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
    // The list position of each item is the layer position that the panel's up and down buttons
    // act on. The same order is kept in the saved associatedClothingItems and clothingTransforms.
    val canvasItems = remember { mutableStateListOf<CanvasItem>() }
    // The State objects are kept as values as well as delegated vars, so the same holder can be
    // handed to helper functions that read and write it while this composable uses the plain
    // property syntax.
    val showClothingPickerState = remember { mutableStateOf(false) }
    var showClothingPicker by showClothingPickerState
    // Stays null until a size is written through canvasSizeState. Both item seeding and
    // saveAreaBounds wait for it to be non-null.
    val canvasSizeState = remember { mutableStateOf<IntSize?>(null) }
    var canvasSize by canvasSizeState
    // 用于跟踪当前选中的item的ID，而不是具体的CanvasItem对象
    val selectedItemIdState = remember { mutableStateOf<UUID?>(null) }
    // Because selectedItem resolves this id against canvasItems, an id that no longer matches any
    // entry simply yields no selection and hides the control card.
    var selectedItemId by selectedItemIdState
    val showNamingDialogState = remember { mutableStateOf(false) }
    var showNamingDialog by showNamingDialogState
    // Seeded once from the existing outfit's name or left empty. The remember has no key, so a
    // later change to existingOutfit does not reset what the user typed.
    var outfitName by remember { mutableStateOf(existingOutfit?.name ?: "") }
    val capturedOutfitBitmapState = remember { mutableStateOf<ImageBitmap?>(null) }
    // The confirm button returns early while this is null, so the dialog closes without calling
    // onSave until a bitmap has been captured.
    var capturedOutfitBitmap by capturedOutfitBitmapState
    // State for the selected category
    var currentSelectedCategory by remember { mutableStateOf(selectedCategory) }
    // Used here for the dp-to-pixel sizing of centred items, and handed on to the top bar action
    // and canvas content.
    val density = LocalDensity.current
    val context = LocalContext.current

    // Calculate the save area bounds within the canvas
    val saveAreaBounds = remember {
        // Recomputes only when canvasSize changes, producing a centred 3:4 frame. A 1080x1920
        // canvas has ratio 0.5625, which is below 0.75, so the width is limited: 972 wide, 1296
        // tall, at Rect(54, 104, 1026, 1400). A 1600x1000 canvas takes the other branch: 850 tall,
        // 637 wide, at Rect(481, 25, 1118, 875).
        derivedStateOf {
            canvasSize?.let { size ->
                // 3:4 aspect ratio for outfit viewing
                val aspectRatio = 3f / 4f
                // A height of zero makes this ratio Infinity, which takes the height-limited
                // branch and yields a zero-height frame.
                val canvasAspectRatio = size.width.toFloat() / size.height.toFloat()

                val saveAreaWidth: Int
                val saveAreaHeight: Int

                // A canvas wider than 3:4 is limited by height at 85% of it, and a narrower one is
                // limited by width at 90% of it, so the frame always fits both ways.
                if (canvasAspectRatio > aspectRatio) {
                    saveAreaHeight = (size.height * 0.85f).toInt()
                    saveAreaWidth = (saveAreaHeight * aspectRatio).toInt()
                } else {
                    saveAreaWidth = (size.width * 0.9f).toInt()
                    saveAreaHeight = (saveAreaWidth / aspectRatio).toInt()
                }

                val offsetX = (size.width - saveAreaWidth) / 2
                // 除以 6 使虚线框偏上，底部留出空间放置其他内容
                val offsetY = (size.height - saveAreaHeight) / 6

                // android.graphics.Rect takes left, top, right and bottom in integer canvas
                // pixels.
                Rect(
                    offsetX,
                    offsetY,
                    offsetX + saveAreaWidth,
                    offsetY + saveAreaHeight
                )
            }
        }
    }

    val selectedItem = remember {
        derivedStateOf {
            // Reads both canvasItems and selectedItemId, so it updates when either the selection
            // or the list changes.
            canvasItems.find { it.id == selectedItemId }
        }
    }

    // 计算选中项的索引
    val selectedItemIndex = remember {
        derivedStateOf {
            // Yields -1 when nothing is selected. In the panel that disables both layer buttons,
            // since down needs an index above 0 and up needs an index of at least 0.
            val item = selectedItem.value
            if (item != null) {
                canvasItems.indexOfFirst { it.id == item.id }
            } else {
                -1
            }
        }
    }

    // Initialize canvas with pre-selected items or load existing transforms
    LaunchedEffect(preSelectedItems, canvasSize, existingOutfit) {
        // The effect reruns whenever one of its keys changes, but the isEmpty check lets it place
        // items only once. After the first fill, later key changes never add duplicates, and an
        // empty preSelectedItems places nothing.
        if (preSelectedItems.isNotEmpty() && canvasItems.isEmpty() && canvasSize != null) {
            preSelectedItems.forEach { item ->
                val existingTransform = if (isEditMode && existingOutfit != null) {
                    // Saved transforms are matched to items by clothing item id, and only in edit
                    // mode. Any item without a match is placed as if it were new.
                    existingOutfit.clothingTransforms.find { it.clothingItemId == item.id }
                } else null

                val position = if (existingTransform != null) {
                    // Saved offsets are the same canvas-pixel offsets written by the confirm
                    // button, so they are applied unchanged.
                    Offset(existingTransform.offsetX, existingTransform.offsetY)
                } else {
                    // For new items, use centered placement
                    canvasSize?.let { canvas ->
                        val bitmap = item.imageData
                        // Centres the item by its unscaled display size. On a 1080x1600 canvas a
                        // 525x262 image lands at (277.5, 669). graphicsLayer scales about the
                        // item's own centre, so the default 1.4 scale keeps it centred. Items
                        // without imageData are centred as a 200x200-pixel box.
                        val size = if (bitmap != null) {
                            calculateImageDisplaySizeForBitmap(bitmap.width, bitmap.height, density)
                        } else {
                            IntSize(200, 200)
                        }
                        Offset(
                            x = canvas.width / 2f - size.width / 2f,
                            y = canvas.height / 2f - size.height / 2f
                        )
                    } ?: Offset.Zero
                }

                // New items get DEFAULT_CANVAS_ITEM_SCALE and no rotation unless a saved transform
                // supplies them.
                canvasItems.add(
                    CanvasItem(
                        clothingItem = item,
                        offset = position,
                        scale = existingTransform?.scale ?: DEFAULT_CANVAS_ITEM_SCALE,
                        rotation = existingTransform?.rotation ?: 0f
                    )
                )
            }
        }
    }

    // Naming dialog shown before saving the outfit
    if (showNamingDialog) {
        // The confirm button closes the dialog before saving. A blank name falls back to the
        // default name. The selected category is stored on the card, and the transforms are listed
        // in canvasItems order.
        AlertDialog(
            onDismissRequest = { showNamingDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showNamingDialog = false
                    val image = capturedOutfitBitmap ?: return@TextButton
                    onSave(
                        OutfitCard(
                            id = existingOutfit?.id ?: UUID.randomUUID(),
                            image = image,
                            name = outfitName.ifBlank { "新搭配" },
                            associatedClothingItems = canvasItems.map { it.clothingItem },
                            clothingTransforms = canvasItems.map {
                                // The argument order is item id, x, y, scale, rotation, which is
                                // the same set of fields that seeding reads back in edit mode.
                                ClothingTransform(it.clothingItem.id, it.offset.x, it.offset.y, it.scale, it.rotation)
                            },
                            category = currentSelectedCategory
                        )
                    )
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
                    // The read-only text field means a category can only come from
                    // availableCategories. menuAnchor ties the dropdown's position to that field.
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
                            // Choosing an entry stores it as the category and closes the menu. The
                            // category is only written into a card when the confirm button is
                            // pressed.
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

    // The outer Box lets the control card overlay the bottom-left corner above the Scaffold's
    // content instead of being laid out inside it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The top bar action helper receives the list, selection, save frame, density and the
        // capture and naming-dialog holders. The floating button only raises the picker flag.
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
                        OutfitTopBarAction(
                            canvasItems, selectedItemIdState, saveAreaBounds, context, density,
                            capturedOutfitBitmapState, showNamingDialogState
                        )(this)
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
                        DetectTapToClearSelection(selectedItemIdState)(this)
                    }
            ) {
                // CanvasBoxContent returns a lambda that is applied to this
                // BoxWithConstraintsScope. It receives the canvas size, picker flag and selection
                // holders, so it can read and write them directly.
                CanvasBoxContent(
                    canvasSizeState, density, canvasItems, allClothingItems,
                    showClothingPickerState, saveAreaBounds, selectedItemIdState
                )(this)
            }
        }

        // Reading the derived selection here makes the card appear and disappear as the selection
        // changes.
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
                // The three callbacks capture the currently selected item and are rebuilt on every
                // recomposition, so they always act on the item the card is showing.
                CompactControlPanel(
                    item = selectedItemValue,
                    itemIndex = selectedItemIndex.value,
                    canvasItemsSize = canvasItems.size,
                    onRotationChange = RotationUpdater(canvasItems, selectedItemValue),
                    onScaleChange = ScaleUpdater(canvasItems, selectedItemValue),
                    onLayerOrderChange = MoveItemByDirection(canvasItems, selectedItemValue)
                )
            }
        }
    }
}

/**
 * Three fixed-height rows: rotation, scale and layer order. The panel never changes item itself;
 * every change goes out through the callbacks, and itemIndex with canvasItemsSize decides which
 * layer buttons are enabled.
 */
@Composable
private fun CompactControlPanel(
    item: CanvasItem,
    itemIndex: Int,
    canvasItemsSize: Int,
    onRotationChange: (Float) -> Unit,
    onScaleChange: (Float) -> Unit,
    onLayerOrderChange: (LayerDirection) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 旋转控制 - 紧凑版
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(28.dp)
        ) {
            Icon(
                Icons.Default.RotateRight,
                contentDescription = "旋转",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(6.dp))
            // 本地状态，拖动时即时显示
            var displayRotation by remember(item.id) { mutableFloatStateOf(item.rotation) }
            // 当外部状态变化时更新本地状态
            LaunchedEffect(item.rotation) {
                // Because the remember above is keyed on item.id, choosing a different item also
                // resets the local value to that item's rotation.
                displayRotation = item.rotation
            }
            // The value is in degrees, as graphicsLayer rotationZ expects, so the range covers one
            // full turn starting from the default of 0.
            Slider(
                value = displayRotation,
                onValueChange = { newValue ->
                    displayRotation = newValue
                    onRotationChange(newValue)
                },
                valueRange = 0f..360f,
                modifier = Modifier.weight(1f).height(24.dp)
            )
        }
        
        // 缩放控制 - 紧凑版
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(28.dp)
        ) {
            Icon(
                Icons.Default.Search,
                contentDescription = "缩放",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(6.dp))
            // 本地状态，拖动时即时显示
            var displayScale by remember(item.id) { mutableFloatStateOf(item.scale) }
            // 当外部状态变化时更新本地状态
            LaunchedEffect(item.scale) {
                // This keeps the slider in step when the item's scale changes elsewhere while the
                // same item stays selected.
                displayScale = item.scale
            }
            // The range 0.1 to 3.0 is linear, so the default of 1.4 sits about 45% along the
            // track: (1.4 - 0.1) / 2.9 ≈ 0.45.
            Slider(
                value = displayScale,
                onValueChange = { newValue ->
                    displayScale = newValue
                    onScaleChange(newValue)
                },
                valueRange = 0.1f..3.0f,
                modifier = Modifier.weight(1f).height(24.dp)
            )
        }
        
        // 图层顺序控制 - 紧凑版，与旋转和缩放对齐
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().height(28.dp)
        ) {
            Icon(
                Icons.Default.Layers,
                contentDescription = "图层顺序",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(6.dp))
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 下移按钮
                Box(
                    modifier = Modifier
                        .height(24.dp)
                        .weight(1f)
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            if (itemIndex > 0) {
                                // Moving down is only allowed above position 0. With three items,
                                // index 0 disables down, and index 2 enables down but disables up.
                                MaterialTheme.colorScheme.secondaryContainer
                            } else {
                                // The disabled state uses a faded surface colour, and the same
                                // enable condition is repeated for the tint and text colour so the
                                // styling matches clickability.
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                            }
                        )
                        .clickable(
                            onClick = { onLayerOrderChange(LayerDirection.DOWN) },
                            enabled = itemIndex > 0
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = "下移一层",
                            modifier = Modifier.size(12.dp),
                            tint = if (itemIndex > 0) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                // An alpha of 0.38 is the usual Material level for disabled
                                // content.
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                            }
                        )
                        Text(
                            text = "下移",
                            color = if (itemIndex > 0) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                            },
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 9.sp
                            )
                        )
                    }
                }
                
                // 上移按钮
                Box(
                    modifier = Modifier
                        .height(24.dp)
                        .weight(1f)
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            if (itemIndex >= 0 && itemIndex < canvasItemsSize - 1) {
                                // Up is enabled only for an index between 0 and size minus 2,
                                // which also rules out the -1 of no selection.
                                MaterialTheme.colorScheme.secondaryContainer
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                            }
                        )
                        .clickable(
                            onClick = { onLayerOrderChange(LayerDirection.UP) },
                            enabled = itemIndex >= 0 && itemIndex < canvasItemsSize - 1
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowUp,
                            contentDescription = "上移一层",
                            modifier = Modifier.size(12.dp),
                            tint = if (itemIndex >= 0 && itemIndex < canvasItemsSize - 1) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                            }
                        )
                        Text(
                            text = "上移",
                            color = if (itemIndex >= 0 && itemIndex < canvasItemsSize - 1) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                            },
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 9.sp
                            )
                        )
                    }
                }
            }
        }
    }
}

// Draws one draggable clothing item on the outfit canvas, choosing between the
// original image file, its thumbnail, in-memory bitmap data or a placeholder box.
@Composable
fun TransformableClothingItem(
    item: CanvasItem,
    isSelected: Boolean,
    onUpdate: (Offset, Float, Float) -> Unit,
    onInteractionStarted: () -> Unit
) {
    // The same context feeds the Coil image requests and the ImageFileManager used to look up
    // thumbnails.
    val context = androidx.compose.ui.platform.LocalContext.current
    rememberUpdatedState(item)
    val primaryColor = MaterialTheme.colorScheme.primary

    // One manager is kept per item composition rather than being rebuilt on every recomposition.
    val imageFileManager = remember { ImageFileManager(context) }
    // Recomputed only when imagePath changes. The file name without its extension is the id given
    // to getThumbnailPath, so "/x/abc.jpg" asks for "abc". A null imagePath gives a null
    // thumbnail, and the thumbnail branch is skipped.
    val thumbnailPath = remember(item.clothingItem.imagePath) {
        item.clothingItem.imagePath?.let { path ->
            val file = File(path)
            val itemId = file.nameWithoutExtension
            imageFileManager.getThumbnailPath(itemId)
        }
    }

    // The offset and the drag input come before graphicsLayer, so translation and drags are not
    // scaled or rotated, and scale and rotation pivot on the item's own centre.
    Box(
        modifier = Modifier
            .offset {
                // Offsets are canvas pixels rounded to whole pixels; 277.5 becomes 278.
                IntOffset(
                    item.offset.x.roundToInt(),
                    item.offset.y.roundToInt()
                )
            }
            .pointerInput(item.id, remember<suspend PointerInputScope.() -> Unit>(onInteractionStarted, onUpdate) {
                {
                    // The gesture block is remembered on both callbacks and keyed on item.id, so
                    // detection restarts only when one of these changes. A drag start reports
                    // onInteractionStarted. Each delta goes out with a scale factor of 1 and
                    // rotation 0, so dragging only translates the item.
                    detectDragGestures(
                        onDragStart = { onInteractionStarted() },
                        onDrag = { change: androidx.compose.ui.input.pointer.PointerInputChange, dragAmount: Offset ->
                            change.consume()
                            onUpdate(dragAmount, 1f, 0f)
                        }
                    )
                }
            })
            .graphicsLayer(
                scaleX = item.scale,
                scaleY = item.scale,
                rotationZ = item.rotation,
                transformOrigin = TransformOrigin(0.5f, 0.5f)
            )
    ) {
        // Dashed outline drawn around the selected item
        val selectionModifier = if (isSelected) {
            // The outline is drawn inside the graphicsLayer, so it scales and rotates with the
            // image. Its stroke width is 2dp, while the 12-pixel dash and 8-pixel gap are raw
            // pixels. The draw lambda is remembered on primaryColor so it is rebuilt only when the
            // theme colour changes.
            Modifier.drawBehind(
                remember<DrawScope.() -> Unit>(primaryColor) {
                    {
                        val strokeWidth = 2.dp.toPx()
                        val dashLength = 12f
                        val gapLength = 8f
                        drawRect(
                            color = primaryColor,
                            style = Stroke(
                                width = strokeWidth,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength, gapLength), 0f)
                            )
                        )
                    }
                }
            )
        } else {
            Modifier
        }

        val category = item.clothingItem.category
        val imageData = item.clothingItem.imageData
        val imagePath = item.clothingItem.imagePath

        // The branches are tried in order: the original file if it exists, then the thumbnail file
        // if it exists, then the in-memory bitmap, then a placeholder. A missing file on disk
        // falls through to the next source.
        when {
            imagePath != null && File(imagePath).exists() -> {
                // Each image branch is capped at 200dp by 200dp with Fit, the same box
                // calculateImageDisplaySizeForBitmap assumes, so centred placement matches what is
                // drawn.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(File(imagePath))
                        .crossfade(true)
                        .build(),
                    contentDescription = category,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .heightIn(max = 200.dp)
                        .then(selectionModifier)
                        .canvasSizeLogger("AsyncImage实际显示尺寸"),
                    contentScale = ContentScale.Fit
                )
            }
            thumbnailPath != null && File(thumbnailPath).exists() -> {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(File(thumbnailPath))
                        .crossfade(true)
                        .build(),
                    contentDescription = category,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .heightIn(max = 200.dp)
                        .then(selectionModifier)
                        .canvasSizeLogger("AsyncImage缩略图实际显示尺寸"),
                    contentScale = ContentScale.Fit
                )
            }
            imageData != null -> {
                Image(
                    bitmap = imageData.asImageBitmap(),
                    contentDescription = category,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .heightIn(max = 200.dp)
                        .then(selectionModifier)
                        .canvasSizeLogger("Image imageData实际显示尺寸"),
                    contentScale = ContentScale.Fit
                )
            }
            else -> {
                // The placeholder is a 100dp dark square showing the first character of the
                // category, or a blank space when the category is empty.
                Box(
                    modifier = Modifier
                        .size(100.dp)
                        .background(Color.DarkGray, MaterialTheme.shapes.medium)
                        .then(selectionModifier),
                    contentAlignment = Alignment.Center
                ) {
                    Text(category.firstOrNull()?.toString() ?: " ", color = Color.White)
                }
            }
        }
    }
}
