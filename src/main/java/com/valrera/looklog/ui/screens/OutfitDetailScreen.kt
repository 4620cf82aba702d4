/*
 * Shows one saved outfit and lets the user edit, share or delete it. The composable collects the
 * clothing, outfit and category flows from the two view models. On every recomposition it looks
 * the outfit up again by id, so after an update the stored copy replaces the argument. Three
 * remembered flags drive the screen: the edit flag swaps the whole layout for the canvas, the
 * bitmap state opens the preview dialog, and the delete flag opens the confirmation.
 * shareOutfitImage writes the preview bitmap into MediaStore and hands its Uri to the system
 * chooser.
 */
package com.valrera.looklog.ui.screens

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.ui.components.SelectableClothingItem
import com.valrera.looklog.ui.theme.ThemeManager
import com.valrera.looklog.utils.OutfitImageComposer
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.OutfitViewModel
import java.io.File
import java.util.UUID

/**
 * One saved outfit: its image, its category and the clothes it holds (a tap opens the clothing's
 * detail). 编辑 reopens it on the canvas, 详情图 shows the share image of OutfitImageComposer.
 */
@Composable
fun OutfitDetailScreen(
    outfitCard: OutfitCard,
    onBack: () -> Unit,
    onNavigateToClothingDetail: (UUID) -> Unit,
    closetViewModel: ClosetViewModel,
    outfitViewModel: OutfitViewModel
) {
    val context = LocalContext.current
    val allClothingItems by closetViewModel.allClothingItems.collectAsState()
    val savedOutfits by outfitViewModel.allOutfits.collectAsState()
    val categories by outfitViewModel.categories.collectAsState()
    // Follows the stored outfit, so a saved edit shows at once.
    val outfit = savedOutfits.find { it.id == outfitCard.id } ?: outfitCard
    // While true, the canvas replaces everything below. Both onSave and onDismiss set it back to
    // false, and only saving writes through updateOutfit.
    var isEditing by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // A non-null bitmap is what opens the preview dialog. Every close path resets it to null, so
    // tapping 详情图 again composes a fresh image.
    var detailImage by remember { mutableStateOf<Bitmap?>(null) }
    val isDarkTheme = ThemeManager.isDarkTheme()
    // Registered before the edit branch, so it stays composed in both the detail and the edit
    // layout.
    BackHandler(onBack = onBack)

    if (isEditing) {
        // The canvas gets the stored outfit with its items preselected. The category list drops
        // the 全部 entry, so that label is never offered as a group.
        OutfitCanvasScreen(
            allClothingItems = allClothingItems,
            preSelectedItems = outfit.associatedClothingItems,
            isEditMode = true,
            existingOutfit = outfit,
            selectedCategory = outfit.category,
            availableCategories = categories.filter { it != "全部" },
            onSave = {
                outfitViewModel.updateOutfit(it)
                isEditing = false
            },
            onDismiss = { isEditing = false }
        )
        // Returning here skips the Scaffold and both dialogs for this composition. Their flags
        // stay remembered and take effect again once editing ends.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(outfit.name) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                actions = {
                    TextButton(onClick = { isEditing = true }) { Text("编辑") }
                    TextButton(onClick = {
                        detailImage = OutfitImageComposer.createOutfitDetailImage(context, outfit, isDarkTheme)
                    }) { Text("详情图") }
                    TextButton(onClick = { showDeleteConfirm = true }) { Text("删除") }
                }
            )
        }
    ) { paddingValues ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.padding(paddingValues),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each header row spans all three columns. The image keeps a 3:4 box, the same ratio
            // as the canvas save area, and Fit shows it uncropped.
            item(span = { GridItemSpan(3) }) {
                Image(
                    bitmap = outfit.image,
                    contentDescription = "搭配: ${outfit.name}",
                    modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f),
                    contentScale = ContentScale.Fit
                )
            }
            item(span = { GridItemSpan(3) }) {
                Text("分组：${outfit.category}", style = MaterialTheme.typography.bodyMedium)
            }
            item(span = { GridItemSpan(3) }) {
                Text("包含的衣物（${outfit.associatedClothingItems.size}件）", style = MaterialTheme.typography.titleMedium)
            }
            // Keys are clothing ids, so each must be unique within the outfit, because lazy grids
            // reject duplicate keys. The selection callback serves as a plain tap that opens the
            // clothing detail.
            items(outfit.associatedClothingItems, key = { it.id }) { clothing ->
                SelectableClothingItem(
                    clothingItem = clothing,
                    isSelected = false,
                    onToggleSelection = { onNavigateToClothingDetail(clothing.id) }
                )
            }
        }
    }

    // Sharing writes the file and launches the chooser before the state is cleared. The close
    // button and an outside tap only clear it.
    detailImage?.let { image ->
        AlertDialog(
            onDismissRequest = { detailImage = null },
            confirmButton = {
                TextButton(onClick = {
                    shareOutfitImage(context, image, outfit.name)
                    detailImage = null
                }) { Text("分享") }
            },
            dismissButton = { TextButton(onClick = { detailImage = null }) { Text("关闭") } },
            title = { Text("穿搭详情图") },
            text = {
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = "穿搭详情图",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
            }
        )
    }

    // The flag is cleared before the delete, and onBack then leaves the screen. Cancel and dismiss
    // only clear the flag.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    outfitViewModel.deleteOutfit(outfit)
                    onBack()
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") } },
            title = { Text("确认删除") },
            text = { Text("确定要删除搭配「${outfit.name}」吗？") }
        )
    }
}

/**
 * Writes the image as a PNG into Pictures/LookLog and offers it to the system share sheet.
 */
private fun shareOutfitImage(context: Context, image: Bitmap, name: String) {
    val values = ContentValues().apply {
        // The name joins the outfit name and the current millisecond count. For example, Summer at
        // 12345 gives LookLog_Summer_12345.png.
        put(MediaStore.Images.Media.DISPLAY_NAME, "LookLog_${name}_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH exists only from Android 10 (Q). On older releases the column is not set,
        // so the row gets no LookLog folder path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "LookLog")
        }
    }
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    // written is true only when the insert returned a Uri, the stream opened and compress reported
    // success. A null stream makes the comparison false. The quality 100 has no effect on lossless
    // PNG.
    val written = uri != null && context.contentResolver.openOutputStream(uri)?.use {
        image.compress(Bitmap.CompressFormat.PNG, 100, it)
    } == true
    // Any failed step ends here with a short toast, so the chooser only receives a Uri that holds
    // the full image.
    if (!written) {
        Toast.makeText(context, "保存详情图失败", Toast.LENGTH_SHORT).show()
        return
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The flag lets the chosen app read the content Uri without its own storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "分享穿搭"))
}
