/*
 * Shows the saved outfit cards in a two-column grid, with chips that filter them by category. When
 * the matching flag is set, it swaps the whole screen for the outfit canvas, an outfit's detail
 * view or the category manager. A draggable add button first checks image permission. It then
 * either feeds a gallery pick into one of two naming dialogs that turn each image into an
 * OutfitCard, or opens the clothing picker whose selection seeds the canvas. A long press on a
 * card opens CategorySelectionDialog, which reassigns that card through the outfit view model. All
 * of this runs on local Compose state held in FittingRoomScreen, while the view models supply
 * outfits, clothing items and category lists as flows and receive every add or update.
 */
package com.valrera.looklog.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.isInSeason
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.ui.components.ClothingPickerDialog
import com.valrera.looklog.ui.theme.ThemeManager
import com.valrera.looklog.ui.theme.ThemeMode
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.OutfitViewModel
import kotlin.math.roundToInt

/**
 * Top-level screen whose drawn content is chosen by state. The if/else chain further down checks
 * the creating flag first, then the selected outfit, then the category-manager flag. It falls
 * through to the grid, the add button and the dialogs only when all three are off. The dialogs
 * live inside the grid branch, so none of them show while another full screen replaces it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FittingRoomScreen(
    navController: NavController,
    closetViewModel: ClosetViewModel = viewModel(),
    outfitViewModel: OutfitViewModel = viewModel()
) {
    // Dark mode here follows ThemeManager's chosen mode and defers to the system setting only for
    // SYSTEM. It drives the filter chip colours and which settings icon the management chip draws.
    val context = LocalContext.current
    val isDarkTheme = when (ThemeManager.themeMode.value) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // Each flow is collected as Compose state, so a new emission from a view model recomposes the
    // screen with the fresh list.
    val allClothingItems by closetViewModel.allClothingItems.collectAsState()
    val savedOutfits by outfitViewModel.allOutfits.collectAsState()
    val categories by outfitViewModel.categories.collectAsState()
    // The State object itself is kept, not only its delegated value, because AddClothingAction is
    // handed the holder rather than a snapshot of the map.
    val categoryTypesState = outfitViewModel.categoryTypes.collectAsState()
    val categoryTypes by categoryTypesState
    // The holders for the creating flag, the picker flag, the pre-selected items and the category
    // filter all follow one pattern. The MutableState object goes to the action helpers, while the
    // delegated var beside it is used locally, so both sides read and write one shared value.
    val isCreatingOutfitState = remember { mutableStateOf(false) }
    var isCreatingOutfit by isCreatingOutfitState
    var selectedOutfit by remember { mutableStateOf<OutfitCard?>(null) }
    val showClothingPickerState = remember { mutableStateOf(false) }
    val showClothingPicker by showClothingPickerState
    val preSelectedClothingItemsState = remember { mutableStateOf<List<ClothingItem>>(emptyList()) }
    var preSelectedClothingItems by preSelectedClothingItemsState
    // '全部' is the unfiltered choice: filteredOutfits returns every outfit for it, and the
    // inspiration and canvas defaults below swap it for a real category before anything is saved.
    val selectedCategoryFilterState = remember { mutableStateOf("全部") }
    var selectedCategoryFilter by selectedCategoryFilterState
    // Builds the categories an outfit may be assigned to: the view model's categories minus '全部',
    // then any categoryTypes key not yet listed, dropping duplicates and keeping first order. For
    // example, categories [全部, A, B] and keys {B, C} give [A, B, C]. The keyed remember rebuilds
    // it whenever either input changes.
    val selectableCategories by remember(categories, categoryTypes) {
        derivedStateOf {
            val ordered = mutableListOf<String>()
            categories.filter { it != "全部" }.forEach { category ->
                if (!ordered.contains(category)) ordered += category
            }
            categoryTypes.keys.forEach { key ->
                if (!ordered.contains(key)) ordered += key
            }
            ordered
        }
    }
    // Long-press state. The category dialog is shown only while the flag is true and a target
    // outfit is also set.
    var showCategorySelectionDialog by remember { mutableStateOf(false) }
    var outfitToChangeCategory by remember { mutableStateOf<OutfitCard?>(null) }
    var showCategoryManagement by remember { mutableStateOf(false) }
    // Inspiration import state. Decoded images wait here between the gallery result and a naming
    // dialog. The list size, one or more, decides which dialog is shown, and each dialog's confirm
    // or cancel empties it again.
    var inspirationBitmaps by remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    var showInspirationNaming by remember { mutableStateOf(false) }
    var showInspirationBatchNaming by remember { mutableStateOf(false) }
    var inspirationName by remember { mutableStateOf("") }
    var inspirationBaseName by remember { mutableStateOf("") }
    var inspirationCategory by remember { mutableStateOf("") }

    // Receives the gallery result, and does nothing unless the result is RESULT_OK. A multi-select
    // answer arrives as clipData, which is walked item by item; otherwise the single uri in data
    // is used. Any exception while decoding drops the whole batch, because newBitmaps is only
    // copied into state after the loop, and a toast is shown instead.
    val pickInspirationImage = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            try {
                val newBitmaps = mutableListOf<ImageBitmap>()
                val clipData = data?.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(i).uri
                        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                        newBitmaps += bitmap.asImageBitmap()
                    }
                } else {
                    val uri = data?.data
                    if (uri != null) {
                        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                        newBitmaps += bitmap.asImageBitmap()
                    }
                }

                // An OK result that yielded no uris leaves every piece of state untouched, so no
                // dialog opens.
                if (newBitmaps.isNotEmpty()) {
                    inspirationBitmaps = newBitmaps
                    // The preset category is the active filter. Under '全部' it is the first real
                    // category, or an empty string when there is none. The naming dialogs fall
                    // back again at confirm time if it is still blank.
                    inspirationCategory = if (selectedCategoryFilter == "全部") {
                        categories.firstOrNull { it != "全部" } ?: ""
                    } else {
                        selectedCategoryFilter
                    }

                    // One image gets a full name field prefilled with '灵感'; several images share a
                    // prefix that the batch dialog numbers.
                    if (newBitmaps.size == 1) {
                        inspirationName = "灵感"
                        showInspirationNaming = true
                    } else {
                        inspirationBaseName = "灵感"
                        showInspirationBatchNaming = true
                    }
                }
            } catch (_: Exception) {
                Toast.makeText(context, "加载图片失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Filtering is an exact string match on OutfitCard.category. An outfit whose category string
    // matches none of the chips appears only under '全部'.
    val filteredOutfits by remember(savedOutfits, selectedCategoryFilter) {
        derivedStateOf {
            if (selectedCategoryFilter == "全部") {
                savedOutfits
            } else {
                savedOutfits.filter { it.category == selectedCategoryFilter }
            }
        }
    }
    // Drag state for the add button. fabOffset is measured from the button's resting place at the
    // bottom centre and starts at zero. The two sizes are in pixels, are filled by onSizeChanged,
    // and stay zero until layout has reported them.
    val fabOffset = remember { mutableStateOf(Offset.Zero) }
    val fabSize = remember { mutableStateOf(IntSize.Zero) }
    val scaffoldContentSize = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current

    // The creating flag is checked before selectedOutfit, so the canvas takes precedence. Both
    // callbacks clear preSelectedClothingItems, so the next picker session starts with nothing
    // associated. Under '全部' the canvas is given '日常' as its starting category.
    if (isCreatingOutfit) {
        OutfitCanvasScreen(
            allClothingItems = allClothingItems,
            preSelectedItems = preSelectedClothingItems,
            selectedCategory = if (selectedCategoryFilter == "全部") "日常" else selectedCategoryFilter,
            availableCategories = selectableCategories,
            onSave = {
                outfitViewModel.addOutfit(it)
                isCreatingOutfit = false
                preSelectedClothingItems = emptyList()
            },
            onDismiss = {
                isCreatingOutfit = false
                preSelectedClothingItems = emptyList()
            }
        )
    } else if (selectedOutfit != null) {
        // The non-null assertion relies on the else-if test just above in the same composition.
        // Going back sets selectedOutfit to null, which drops through to the next branch. Clothing
        // links navigate to the 'clothing_detail/{id}' route.
        OutfitDetailScreen(
            outfitCard = selectedOutfit!!,
            onBack = { selectedOutfit = null },
            onNavigateToClothingDetail = { clothingId ->
                navController.navigate("clothing_detail/$clothingId")
            },
            closetViewModel = closetViewModel,
            outfitViewModel = outfitViewModel
        )
    } else if (showCategoryManagement) {
        // The manager edits categories through the same OutfitViewModel, so once back is pressed
        // the chips pick up any change through the collected categories flow.
        OutfitCategoryManagementScreen(
            onBack = { showCategoryManagement = false },
            viewModel = outfitViewModel
        )
    } else {
        // The Box records its size after the Scaffold padding is applied. The drag clamp uses that
        // size as the area within which the add button may move.
        Scaffold {
            paddingValues ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .onSizeChanged { scaffoldContentSize.value = it }
            ) {
                // The grid has two fixed columns; the filter row and the empty hint span both
                // columns so each takes a full row.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 搭配分组筛选器
                    item(span = { GridItemSpan(2) }) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .horizontalScroll(rememberScrollState()),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Unlike selectableCategories, this row keeps '全部', so the user can
                            // clear the filter. Selecting a chip only sets selectedCategoryFilter,
                            // and filteredOutfits recomputes from it.
                            categories.toList().forEach { category ->
                                FilterChip(
                                    selected = category == selectedCategoryFilter,
                                    onClick = {
                                        android.util.Log.d("FittingRoom", "点击搭配分组标签: $category")
                                        selectedCategoryFilter = category
                                    },
                                    label = { Text(category) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = if (isDarkTheme) Color(0xFFF8BBD0) else Color(0xFFFFF3F6),
                                        selectedLabelColor = if (isDarkTheme) Color(0xFFE91E63) else Color(0xFFEC6E8D),
                                        labelColor = MaterialTheme.colorScheme.onSurface,
                                        containerColor = MaterialTheme.colorScheme.surface
                                    ),
                                    border = FilterChipDefaults.filterChipBorder(
                                        enabled = true,
                                        selected = category == selectedCategoryFilter,
                                        borderColor = MaterialTheme.colorScheme.outline,
                                        selectedBorderColor = if (isDarkTheme) Color(0xFFE91E63) else Color(0xFFEC6E8D),
                                    ),
                                    elevation = FilterChipDefaults.filterChipElevation(
                                        elevation = 1.dp
                                    )
                                )
                            }
                            // The trailing management chip is never drawn as selected. Tapping it
                            // sets showCategoryManagement, which swaps the whole screen for the
                            // manager on the next recomposition.
                            FilterChip(
                                selected = false,
                                onClick = { showCategoryManagement = true },
                                label = {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        androidx.compose.foundation.Image(
                                            painter = androidx.compose.ui.res.painterResource(
                                                id = if (isDarkTheme) com.valrera.looklog.R.drawable.ic_settings_dark else com.valrera.looklog.R.drawable.ic_settings
                                            ),
                                            contentDescription = "管理",
                                            modifier = Modifier.size(16.dp)
                                        )
                                        Spacer(Modifier.width(2.dp))
                                        Text(
                                            text = "管理",
                                            color = MaterialTheme.colorScheme.onSurface,
                                            fontSize = 14.sp
                                        )
                                    }
                                },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = Color(0xFFFFF3F6),
                                    selectedLabelColor = Color(0xFFEC6E8D),
                                    labelColor = Color(0xFF4A4A4A),
                                    containerColor = MaterialTheme.colorScheme.surface
                                ),
                                border = FilterChipDefaults.filterChipBorder(
                                    enabled = true,
                                    selected = false,
                                    borderColor = MaterialTheme.colorScheme.outline,
                                    selectedBorderColor = Color(0xFFEC6E8D),
                                ),
                                elevation = FilterChipDefaults.filterChipElevation(
                                    elevation = 1.dp
                                )
                            )
                        }
                    }

                    // The hint depends on savedOutfits, not filteredOutfits, so a filter that
                    // matches nothing leaves only the chip row with no hint below it.
                    if (savedOutfits.isEmpty()) {
                        item(span = { GridItemSpan(2) }) {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(64.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("点击 + 开始你的灵感搭配吧~", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    } else {
                        // Outfit ids are the item keys, so they must be unique within the list,
                        // since LazyVerticalGrid rejects duplicate keys. A tap opens the detail
                        // screen, and a long press stores the outfit and opens the category
                        // dialog.
                        items(filteredOutfits, key = { it.id }) { outfit ->
                            OutfitItemCard(
                                outfit = outfit,
                                onClick = { selectedOutfit = outfit },
                                onLongPress = {
                                    outfitToChangeCategory = outfit
                                    showCategorySelectionDialog = true
                                }
                            )
                        }
                    }
                }

                // A tap runs the permission check first. When it returns false, a request has been
                // made and this tap ends there, so the user taps again after granting. Otherwise
                // AddClothingAction builds a handler from the state holders and calls it at once.
                // Because offset follows padding, dragging shifts the padded resting spot.
                // onSizeChanged sits inside the padding, so fabSize measures the button alone,
                // which is why the vertical limit subtracts 16dp separately.
                FloatingActionButton(
                    onClick = {
                        // 检查图片选择权限
                        if (checkImageSelectionPermission(context)) {
                            // 灵感分组从相册导入，其他分组打开衣橱选择器
                            AddClothingAction(
                                context, pickInspirationImage, selectedCategoryFilterState,
                                categoryTypesState, showClothingPickerState
                            )()
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp)
                        .offset { IntOffset(fabOffset.value.x.roundToInt(), fabOffset.value.y.roundToInt()) }
                        .onSizeChanged { fabSize.value = it }
                        .pointerInput(Unit) {
                            // Dragging moves the FAB inside the content box. Across, the FAB is
                            // centred, so x is clamped to half of the free space on either side.
                            // For example, a 400 px wide box and a 56 px FAB give maxX 344, which
                            // limits x to [-172, 172]. Down, it already sits 16dp above the bottom,
                            // so y goes from the box's top (-maxY) to 0. The state is read through
                            // .value, so the pointerInput(Unit) block sees fresh sizes without
                            // restarting.
                            detectDragGestures(
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    val newOffset = fabOffset.value + dragAmount
                                    val maxX = with(density) {
                                        (scaffoldContentSize.value.width - fabSize.value.width).toFloat()
                                    }
                                    val maxY = with(density) {
                                        (scaffoldContentSize.value.height - fabSize.value.height - 16.dp.toPx()).coerceAtLeast(0f)
                                    }
                                    fabOffset.value = Offset(
                                        newOffset.x.coerceIn(-(maxX / 2), maxX / 2),
                                        newOffset.y.coerceIn(-maxY, 0f)
                                    )
                                }
                            )
                        },
                    containerColor = MaterialTheme.colorScheme.primary
                ) {
                    // The icon sits in a fixed 24dp box centred in the button and is tinted white
                    // whatever the theme.
                    Box(
                        modifier = Modifier.size(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "添加搭配",
                            tint = Color.White
                        )
                    }
                }
            }

            // The picker lists only clothing for which isInSeason() is true. Items already picked
            // are passed by id so they show as associated. Its callbacks are built from the shared
            // state holders, the same ones this function reads to decide whether the picker is
            // open and which branch to draw.
            if (showClothingPicker) {
                ClothingPickerDialog(
                    clothingItems = allClothingItems.filter { it.isInSeason() },
                    associatedItemIds = preSelectedClothingItems.map { it.id },
                    onDismiss = CloseClothingPickerAction(showClothingPickerState),
                    onClothingSelected = ClothingSelectionAction(preSelectedClothingItemsState),
                    onConfirm = ConfirmClothingSelectionAction(
                        showClothingPickerState, preSelectedClothingItemsState, isCreatingOutfitState
                    )
                )
            }

            // Shown only for exactly one pending image. Confirm does nothing while the name is
            // blank, so the dialog stays open. Otherwise it trims the name, falls back to the
            // first real category if none is chosen, saves a card with no associated clothing and
            // clears the import state. Tapping outside only hides the dialog and keeps the pending
            // image and name in state, while Cancel clears them.
            if (showInspirationNaming && inspirationBitmaps.size == 1) {
                AlertDialog(
                    onDismissRequest = { showInspirationNaming = false },
                    confirmButton = {
                        TextButton(onClick = {
                            if (inspirationName.isNotBlank() && inspirationBitmaps.isNotEmpty()) {
                                val name = inspirationName.trim()
                                val category = inspirationCategory.ifBlank {
                                    categories.firstOrNull { it != "全部" } ?: ""
                                }
                                val bitmap = inspirationBitmaps[0]
                                val card = com.valrera.looklog.model.OutfitCard(
                                    image = bitmap,
                                    name = name,
                                    category = category,
                                    associatedClothingItems = emptyList()
                                )
                                outfitViewModel.addOutfit(card)
                                inspirationBitmaps = emptyList()
                                inspirationName = ""
                                inspirationCategory = ""
                                showInspirationNaming = false
                            }
                        }) { Text("确定") }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            inspirationBitmaps = emptyList()
                            inspirationName = ""
                            inspirationCategory = ""
                            showInspirationNaming = false
                        }) { Text("取消") }
                    },
                    title = { Text("给灵感起个名字") },
                    text = {
                        Column {
                            // The name field is bound to inspirationName. The chips below write
                            // inspirationCategory and mark as selected the one equal to it, so a
                            // blank category shows no chip selected.
                            OutlinedTextField(
                                value = inspirationName,
                                onValueChange = { inspirationName = it },
                                label = { Text("灵感名称") },
                                singleLine = true
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text("选择搭配分组：", fontSize = 14.sp, color = Color.Gray)
                            Spacer(modifier = Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState())
                            ) {
                                selectableCategories.forEach { category ->
                                    FilterChip(
                                        selected = category == inspirationCategory,
                                        onClick = { inspirationCategory = category },
                                        label = { Text(category) },
                                        colors = FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = Color(0xFFFFF3F6),
                                            selectedLabelColor = Color(0xFFEC6E8D),
                                            labelColor = MaterialTheme.colorScheme.onSurface,
                                            containerColor = MaterialTheme.colorScheme.surface
                                        ),
                                        border = FilterChipDefaults.filterChipBorder(
                                            enabled = true,
                                            selected = category == inspirationCategory,
                                            borderColor = MaterialTheme.colorScheme.outline,
                                            selectedBorderColor = Color(0xFFEC6E8D),
                                        ),
                                        elevation = FilterChipDefaults.filterChipElevation(
                                            elevation = 1.dp
                                        )
                                    )
                                }
                            }
                        }
                    }
                )
            }

            // Shown only for two or more pending images. Confirm adds one card per image, naming
            // each by the trimmed prefix plus its 1-based position, all in one category. For
            // example, prefix 'Look' with three images gives Look1, Look2 and Look3, each passed
            // to its own addOutfit call. As in the single dialog, a blank prefix blocks confirm
            // and an outside tap only hides the dialog.
            if (showInspirationBatchNaming && inspirationBitmaps.size > 1) {
                AlertDialog(
                    onDismissRequest = { showInspirationBatchNaming = false },
                    confirmButton = {
                        TextButton(onClick = {
                            if (inspirationBaseName.isNotBlank() && inspirationBitmaps.isNotEmpty()) {
                                val baseName = inspirationBaseName.trim()
                                val category = inspirationCategory.ifBlank {
                                    categories.firstOrNull { it != "全部" } ?: ""
                                }
                                inspirationBitmaps.forEachIndexed { index, bitmap ->
                                    val name = "${baseName}${index + 1}"
                                    val card = OutfitCard(
                                        image = bitmap,
                                        name = name,
                                        category = category,
                                        associatedClothingItems = emptyList()
                                    )
                                    outfitViewModel.addOutfit(card)
                                }
                                inspirationBitmaps = emptyList()
                                inspirationBaseName = ""
                                inspirationCategory = ""
                                showInspirationBatchNaming = false
                            }
                        }) { Text("确定") }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            inspirationBitmaps = emptyList()
                            inspirationBaseName = ""
                            inspirationCategory = ""
                            showInspirationBatchNaming = false
                        }) { Text("取消") }
                    },
                    title = { Text("批量给灵感起名字（共${inspirationBitmaps.size}张）") },
                    text = {
                        Column {
                            OutlinedTextField(
                                value = inspirationBaseName,
                                onValueChange = { inspirationBaseName = it },
                                label = { Text("灵感名称前缀") },
                                singleLine = true
                            )
                            // The preview uses the untrimmed prefix while saved names use the
                            // trimmed one, so ' Look ' previews as ' Look 1' but saves as 'Look1'.
                            Text("灵感名称将依次为：${inspirationBaseName}1、${inspirationBaseName}2...", fontSize = 13.sp, color = Color.Gray)
                            Spacer(modifier = Modifier.height(12.dp))
                            Text("选择搭配分组：", fontSize = 14.sp, color = Color.Gray)
                            Spacer(modifier = Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState())
                            ) {
                                // These are the same category chips as in the single-image dialog,
                                // writing the shared inspirationCategory.
                                selectableCategories.forEach { category ->
                                    FilterChip(
                                        selected = category == inspirationCategory,
                                        onClick = { inspirationCategory = category },
                                        label = { Text(category) },
                                        colors = FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = Color(0xFFFFF3F6),
                                            selectedLabelColor = Color(0xFFEC6E8D),
                                            labelColor = MaterialTheme.colorScheme.onSurface,
                                            containerColor = MaterialTheme.colorScheme.surface
                                        ),
                                        border = FilterChipDefaults.filterChipBorder(
                                            enabled = true,
                                            selected = category == inspirationCategory,
                                            borderColor = MaterialTheme.colorScheme.outline,
                                            selectedBorderColor = Color(0xFFEC6E8D),
                                        ),
                                        elevation = FilterChipDefaults.filterChipElevation(
                                            elevation = 1.dp
                                        )
                                    )
                                }
                            }
                        }
                    }
                )
            }

            // updateCategory reads outfitToChangeCategory before it is cleared, so that order must
            // stay. CategorySelectionDialog also calls onDismiss right after onCategorySelected;
            // both callbacks clear the same two values, so the second call changes nothing.
            if (showCategorySelectionDialog && outfitToChangeCategory != null) {
                CategorySelectionDialog(
                    currentCategory = outfitToChangeCategory!!.category,
                    availableCategories = selectableCategories,
                    onCategorySelected = { newCategory ->
                        outfitViewModel.updateCategory(outfitToChangeCategory!!, newCategory)
                        showCategorySelectionDialog = false
                        outfitToChangeCategory = null
                    },
                    onDismiss = {
                        showCategorySelectionDialog = false
                        outfitToChangeCategory = null
                    }
                )
            }
        }
    }
}

/**
 * Grid cell for one outfit, with a 150dp image area above the name and category. combinedClickable
 * sends a tap to onClick and a long press to onLongPress, and both default to doing nothing.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OutfitItemCard(
    outfit: OutfitCard,
    onClick: () -> Unit = {},
    onLongPress: () -> Unit = {}
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongPress
            ),
        // Card container uses the theme surface color
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp, pressedElevation = 0.dp)
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // ContentScale.Fit keeps the whole image visible inside the 150dp box, leaving
                // empty bands when its aspect ratio differs.
                Image(
                    bitmap = outfit.image,
                    contentDescription = "搭配: ${outfit.name}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
            // The caption strip colour comes from ThemeManager.isDarkTheme(), not from the
            // isDarkTheme value computed in FittingRoomScreen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (ThemeManager.isDarkTheme()) MaterialTheme.colorScheme.surface
                        else Color(0xFFEEEEEE)
                    )
                    .padding(8.dp)
            ) {
                // Long names are cut to one line with an ellipsis so they cannot make the caption
                // taller.
                Text(
                    text = outfit.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(vertical = 2.dp)
                )
                Text(
                    text = outfit.category,
                    style = MaterialTheme.typography.bodySmall,
                    // Secondary info: onSurface at 60% alpha
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    modifier = Modifier.padding(vertical = 2.dp)
                )
            }
        }
    }
}

/**
 * Dialog for picking an outfit's new category from availableCategories. The choice lives in local
 * saveable state and reaches onCategorySelected only on confirm, followed by onDismiss; the caller
 * performs the actual update.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CategorySelectionDialog(
    currentCategory: String,
    availableCategories: List<String>,
    onCategorySelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Starts empty and is filled by the effect below, so in the first frame no chip is selected
    // and confirm is disabled.
    var selectedCategory by rememberSaveable { mutableStateOf("") }

    // Runs again whenever the current category or the list changes. It keeps the current category
    // when it is listed, otherwise picks the first entry, otherwise clears the choice. For
    // example, current 'X' with [A, B] selects A, so confirming without touching a chip moves the
    // outfit to A.
    LaunchedEffect(currentCategory, availableCategories) {
        selectedCategory = when {
            availableCategories.contains(currentCategory) -> currentCategory
            availableCategories.isNotEmpty() -> availableCategories.first()
            else -> ""
        }
    }

    // Confirm is disabled while nothing is selected, and the isNotEmpty check inside onClick
    // repeats that rule.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (selectedCategory.isNotEmpty()) {
                        onCategorySelected(selectedCategory)
                        onDismiss()
                    }
                },
                enabled = selectedCategory.isNotEmpty()
            ) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text("选择新的搭配分组") },
        text = {
            if (availableCategories.isEmpty()) {
                // With no categories the dialog shows only this hint, and confirm stays disabled
                // because the effect leaves the selection empty.
                Text(
                    text = "暂时没有可用的搭配分组，请先去管理页面创建一个。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // FlowRow wraps the chips onto new lines as needed; tapping a chip only changes
                // the local selection.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    availableCategories.forEach { category ->
                        val isSelected = category == selectedCategory
                        CategoryOptionChip(
                            text = category,
                            selected = isSelected,
                            onSelect = { selectedCategory = category }
                        )
                    }
                }
            }
        }
    )
}

/**
 * Pill-shaped option. When selected it draws a green container, white text and a 2dp shadow; when
 * unselected it uses the theme's surfaceVariant colours with no shadow. The 64dp minimum width
 * keeps short labels at a common tap size.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryOptionChip(
    text: String,
    selected: Boolean,
    onSelect: () -> Unit
) {
    val containerColor = if (selected) Color(0xFF22C55E) else MaterialTheme.colorScheme.surfaceVariant
    val contentColor = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
    val shadow = if (selected) 2.dp else 0.dp
    Surface(
        onClick = onSelect,
        shape = CircleShape,
        color = containerColor,
        contentColor = contentColor,
        shadowElevation = shadow
    ) {
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = 64.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * True when the app may read the user's images. Otherwise it asks for the permission (a later tap
 * then goes on) and returns false.
 */
internal fun checkImageSelectionPermission(context: Context): Boolean {
    // From API 33 (TIRAMISU) images are read under READ_MEDIA_IMAGES rather than
    // READ_EXTERNAL_STORAGE, so the permission checked depends on the device's SDK level.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    // An already granted permission returns true at once, without any request.
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) return true
    (context as? Activity)?.let { ActivityCompat.requestPermissions(it, arrayOf(permission), 0) }
    // False is returned after a request is made, and also when context is not an Activity, in
    // which case no request is made at all. A later call checks the permission again.
    return false
}
