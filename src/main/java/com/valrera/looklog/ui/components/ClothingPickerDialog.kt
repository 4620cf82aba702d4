/*
 * Shows a near-full-screen dialog where clothing items are picked by tapping tiles in a
 * three-column grid, narrowed by a row of category tabs. Tab names come from the view model's
 * categories flow when a view model is passed. Otherwise they are built from a category order
 * saved in SharedPreferences, merged with the categories the items actually use. Selection lives
 * in local state seeded from associatedItemIds, and each toggle is reported at once through
 * onClothingSelected. The confirm button only closes the dialog, through onConfirm or onDismiss,
 * so callers must track the changes from those per-item callbacks.
 */
package com.valrera.looklog.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.utils.ImageFileManager
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.io.File
import java.util.UUID

/**
 * 衣物选择弹窗
 * 允许用户点击选择衣物，并通过回调通知选择变化。
 */
@Composable
fun ClothingPickerDialog(
    clothingItems: List<ClothingItem>,
    associatedItemIds: List<UUID>,
    onDismiss: () -> Unit,
    onClothingSelected: (ClothingItem, Boolean) -> Unit,
    onConfirm: (() -> Unit)? = null,
    closetViewModel: ClosetViewModel? = null
) {
    // The context is read only by the SharedPreferences fallback below.
    val context = LocalContext.current
    // 使用remember管理临时选择状态
    var localSelectedIds by remember { mutableStateOf(associatedItemIds.toSet()) }
    
    // 从ViewModel获取分类，如果没有ViewModel则从SharedPreferences读取
    val savedCategories = closetViewModel?.categories?.collectAsState()?.value
    
    // 确定要显示的分类顺序列表
    val allCategories = remember(clothingItems, savedCategories) {
        // The list is rebuilt when clothingItems or savedCategories change. View-model categories
        // are shown exactly as given, without the "全部" and "未分类" entries that the fallback branch
        // inserts.
        if (savedCategories != null) {
            // 使用ViewModel缓存的数据
            savedCategories
        } else {
            // 从SharedPreferences读取并构建列表
            val savedOrder = loadCategoryOrderForPicker(context)
            
            // 基于已保存的顺序构建最终列表
            val result = mutableListOf<String>()
            // "全部" always comes first here and matches the initial filter value, so the first tab
            // starts selected.
            result.add("全部")
            
            // 确保如果存在未分类项，它会出现
            if (clothingItems.any { it.category == null || it.category.isBlank() || it.category == "未分类" }) {
                // An item whose category is null, blank or literally "未分类" puts the "未分类" tab
                // straight after "全部". Later steps never add "未分类" again.
                result.add("未分类")
            }
            
            // 根据保存的顺序添加分类
            savedOrder.forEach { category ->
                if (clothingItems.any { it.category == category }) {
                    // Saved categories that no item uses are skipped. For example, a saved order
                    // of [上衣, 裤子] with items only in 裤子 and 帽子 gives ["全部", "裤子"] at this point.
                    result.add(category)
                }
            }
            
            // 添加不在保存顺序中的其他分类
            clothingItems.map { it.category }.distinct().forEach { category ->
                if (category != null && 
                    !category.isNullOrBlank() &&
                    category != "未分类" && 
                    !result.contains(category)) {
                    // Categories missing from the saved order are appended in the order they first
                    // appear among the items. The contains check keeps saved-order entries from
                    // appearing twice, so the example above ends as ["全部", "裤子", "帽子"].
                    result.add(category)
                }
            }
            
            result
        }
    }
    
    // 分类过滤状态
    var currentCategoryFilter by remember { mutableStateOf("全部") }
    
    // 根据当前分类过滤出要显示的项目
    val filteredClothingItems by remember(clothingItems, currentCategoryFilter) {
        // derivedStateOf sits inside a remember keyed on both the items and the filter, so a tab
        // click or a new item list produces a fresh filtered list.
        derivedStateOf {
            // "全部" returns the list unfiltered; any other tab keeps only items whose category
            // equals the tab text exactly, and "未分类" also keeps those with a null or blank one.
            if (currentCategoryFilter != "全部") {
                clothingItems.filter { it.category == currentCategoryFilter || (currentCategoryFilter == "未分类" && it.category.isNullOrBlank()) }
            } else {
                clothingItems
            }
        }
    }

    // Turning off the platform default width lets the Surface below take 95% of the screen width
    // instead of the standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant // 或此处使用不透明颜色
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxSize()
            ) {
                // 分类选项卡
                ScrollableTabRow(
                    selectedTabIndex = allCategories.indexOf(currentCategoryFilter).coerceAtLeast(0),
                    edgePadding = 0.dp,
                    modifier = Modifier.fillMaxWidth(),
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    indicator = { tabPositions ->
                        TabRowDefaults.SecondaryIndicator(
                            modifier = Modifier.tabIndicatorOffset(tabPositions[allCategories.indexOf(currentCategoryFilter).coerceAtLeast(0)]),
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                ) {
                    // One tab is created per category entry, and clicking it only changes
                    // currentCategoryFilter. If the current filter is not in allCategories,
                    // indexOf returns -1 and the row falls back to highlighting the first tab.
                    allCategories.forEach { category ->
                        Tab(
                            selected = currentCategoryFilter == category,
                            onClick = { currentCategoryFilter = category },
                            text = { 
                                Text(
                                    text = when (category) {
                                        "全部" -> "全部"
                                        null -> "未分类"
                                        else -> if (category.isNullOrBlank()) "未分类" else category
                                    },
                                    maxLines = 1
                                ) 
                            },
                            selectedContentColor = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))

                // weight(1f) gives the grid whatever height the tabs and button leave, so the
                // confirm button stays visible below a long grid.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.weight(1f) // weight以填充可用空间
                ) {
                    // Each cell reads localSelectedIds directly, so a toggle redraws the check
                    // overlay without any change from the caller.
                    items(filteredClothingItems) { item -> 
                        SelectableClothingItem(
                            clothingItem = item,
                            isSelected = localSelectedIds.contains(item.id),
                            onToggleSelection = {
                                val newSelection = if (localSelectedIds.contains(item.id)) {
                                    // Set minus and plus return new sets. Assigning the new set to
                                    // the state variable is what triggers recomposition. For
                                    // example, {a, b} with b tapped becomes {a}.
                                    localSelectedIds - item.id
                                } else {
                                    localSelectedIds + item.id
                                }
                                localSelectedIds = newSelection
                                // 实时回调，便于持久化选择变化
                                onClothingSelected(item, newSelection.contains(item.id))
                            }
                        )
                    }
                }

                // Confirming passes no selection back, because every change has already gone out
                // through onClothingSelected.
                TextButton(
                    onClick = { 
                        // 所有更改已通过onClothingSelected逐个保存
                        // 如果提供了onConfirm，则使用它代替onDismiss
                        onConfirm?.invoke() ?: onDismiss()
                    },
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .fillMaxWidth()
                ) {
                    Text("確定")
                }
            }
        }
    }
}

/**
 * Draws one square, rounded tile for an item. It shows its thumbnail, or the category's first
 * character when no bitmap is available, plus a tinted overlay and check icon when selected.
 * Tapping anywhere on the tile calls onToggleSelection, and the caller decides the new state.
 */
@Composable
fun SelectableClothingItem(
    clothingItem: ClothingItem,
    isSelected: Boolean,
    onToggleSelection: () -> Unit
) {
    val context = LocalContext.current
    // Remembering the manager avoids building a new one on every recomposition.
    val imageFileManager = remember { ImageFileManager(context) } // 为ImageFileManager使用remember
    // The thumbnail is loaded during composition and cached until imagePath changes. A null path
    // gives a null bitmap.
    val bitmap = remember(clothingItem.imagePath) {
        clothingItem.imagePath?.let {
            // Only the file's base name is passed, so "/photos/abc.jpg" asks for the thumbnail
            // "abc".
            imageFileManager.loadThumbnail(File(it).nameWithoutExtension) // 使用缩略图
        }
    }

    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable { onToggleSelection() },
        contentAlignment = Alignment.Center
    ) {
        // A null path or a thumbnail that could not be loaded both lead to the letter placeholder.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = clothingItem.category,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                // For an empty category, firstOrNull yields null, so the placeholder shows "C".
                Text(
                    clothingItem.category.firstOrNull()?.toString() ?: "C",
                    style = MaterialTheme.typography.headlineSmall
                )
            }
        }

        // Box draws its children in order, so the overlay and icon are drawn after the image and
        // appear on top of it.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)) // 主色叠加，带透明度
            )
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = "Selected",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(24.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}

// 辅助函數，從SharedPreferences加载分类顺序
private fun loadCategoryOrderForPicker(context: Context): List<String> {
    // The order is stored under the key "category_order" in the private "category_prefs" file as a
    // JSON array of strings.
    val sharedPreferences = context.getSharedPreferences("category_prefs", Context.MODE_PRIVATE)
    val gson = Gson()
    val defaultUserCategories = listOf("上衣", "裤子", "裙子", "外套", "鞋子", "配饰")
    
    val savedOrderJson = sharedPreferences.getString("category_order", null)
    // A missing key skips parsing and goes straight to an empty list.
    val loadedOrder = if (savedOrderJson != null) {
        val type = object : TypeToken<List<String>>() {}.type
        try {
            val orderFromGson = gson.fromJson<List<String>>(savedOrderJson, type)
            // Blank names are dropped, and a JSON null result becomes an empty list.
            orderFromGson?.filter { it.isNotBlank() } ?: emptyList()
        } catch (e: Exception) {
            // Malformed JSON is swallowed and treated like having no saved order.
            emptyList()
        }
    } else {
        emptyList()
    }
    // The six default categories are used whenever the loaded list is empty: no key, unparseable
    // JSON, or only blank entries.
    return loadedOrder.ifEmpty {
        defaultUserCategories
    }
}
