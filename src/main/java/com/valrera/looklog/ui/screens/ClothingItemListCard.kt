/*
 * Draws one wardrobe list row for a clothing item: a tappable thumbnail, text lines each shown or
 * hidden by a display setting read from the app's preference store, and a small round button on
 * the right. The thumbnail prefers a file found from the item's image name and falls back to the
 * in-memory image data. In selection mode the button toggles selection; otherwise it adds a wear
 * only for in-season items, and out-of-season items get no button.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.isInSeason
import com.valrera.looklog.utils.ImageFileManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * 衣橱列表模式的一行：缩略图（点击预览）、按显示设置展示的信息，右侧为"穿着 +1"或多选勾选按钮。
 */
@Composable
fun ClothingItemListCard(
    clothingItem: ClothingItem,
    onImageClick: ((ClothingItem) -> Unit)?,
    onIncreaseWearCount: (ClothingItem) -> Unit,
    isSelectionMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelected: (ClothingItem) -> Unit = ClothingItemListCardNoOpAction
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The thumbnail is looked up by the image file's name without its extension, e.g.
    // ".../abc.jpg" asks for "abc"; it is recomputed only when the image path changes, and it is
    // null when the item has no image path.
    val thumbnailPath = remember(clothingItem.imagePath) {
        clothingItem.imagePath?.let { ImageFileManager(context).getThumbnailPath(File(it).nameWithoutExtension) }
    }
    val prefs = context.dataStore.data
    // Each mapped flow is remembered once so recomposition does not restart its collection; every
    // initial value equals the default for a missing key, so the first frame matches an unset
    // preference.
    val showCategory by remember { prefs.map { it[SHOW_CATEGORY_KEY] ?: false } }.collectAsState(false)
    val showCostPerWear by remember { prefs.map { it[SHOW_COST_PER_WEAR_KEY] ?: true } }.collectAsState(true)
    val showWearCount by remember { prefs.map { it[SHOW_WEAR_COUNT_KEY] ?: true } }.collectAsState(true)
    val showPrice by remember { prefs.map { it[SHOW_PRICE_KEY] ?: true } }.collectAsState(true)
    // These two flows emit Any?, so the checks below require exactly Boolean true; any other
    // value, or none yet, hides the line.
    val showNote by remember { flow<Any?> { prefs.collect(ClothingItemListCardNoteCollector<Any?>(this)) } }.collectAsState(false)
    val showPurchaseDate by remember { flow<Any?> { prefs.collect(ClothingItemListCardPurchaseDateCollector<Any?>(this)) } }.collectAsState(false)
    // Secondary text uses the surface text colour at 60% opacity.
    val lighterTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp)
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = ClothingItemListCardImageClick(haptic, onImageClick, clothingItem))
            ) {
                // Without a thumbnail path the in-memory image is used; with neither, the 80dp box
                // stays empty but can still be tapped.
                if (thumbnailPath != null) {
                    AsyncImage(model = File(thumbnailPath), contentDescription = "查看大图", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                } else if (clothingItem.imageData != null) {
                    Image(bitmap = clothingItem.imageData.asImageBitmap(), contentDescription = "查看大图", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                if (showCategory) Text(clothingItem.category, style = MaterialTheme.typography.bodyMedium, color = lighterTextColor)
                if (showCostPerWear) Text(clothingItem.displayName, style = MaterialTheme.typography.titleMedium)
                // The row is only composed when at least one of price or wear count is enabled.
                if (showPrice || showWearCount) {
                    Row {
                        // Prices are rounded to whole units with half-up rounding, e.g. 129.5
                        // shows as ¥130.
                        if (showPrice) Text("¥${String.format("%.0f", clothingItem.price)}", style = MaterialTheme.typography.bodySmall, color = lighterTextColor)
                        // The gap is only added when both texts are present.
                        if (showPrice && showWearCount) Spacer(modifier = Modifier.width(8.dp))
                        if (showWearCount) Text("已穿 ${clothingItem.wearCount} 次", style = MaterialTheme.typography.bodySmall, color = lighterTextColor)
                    }
                }
                if (showPurchaseDate == true && clothingItem.purchaseDate != null) {
                    // A new formatter is built on each composition and uses the device's default
                    // locale.
                    Text(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(clothingItem.purchaseDate!!), style = MaterialTheme.typography.bodySmall, color = lighterTextColor)
                }
                if (showNote == true && !clothingItem.note.isNullOrEmpty()) {
                    // Long notes are cut off after two lines.
                    Text(clothingItem.note.toString(), style = MaterialTheme.typography.bodySmall, color = lighterTextColor, maxLines = 2)
                }
            }
            // Selection mode takes precedence over the wear button; the selected state fills the
            // circle with the primary colour.
            if (isSelectionMode) {
                FloatingActionButton(
                    onClick = ClothingItemListCardToggleSelect(onToggleSelected, clothingItem),
                    modifier = Modifier.size(22.dp),
                    shape = CircleShape,
                    containerColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                    elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp)
                ) { ClothingItemListCardSelectedIcon(isSelected) }
            } else if (clothingItem.isInSeason()) {
                // Only items that isInSeason accepts get the wear button, shown in a fixed green.
                FloatingActionButton(
                    onClick = ClothingItemListCardIncreaseWear(haptic, onIncreaseWearCount, clothingItem),
                    modifier = Modifier.size(22.dp),
                    shape = CircleShape,
                    containerColor = Color(0xFF4CAF50),
                    elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp)
                ) { Icon(Icons.Default.Done, contentDescription = "穿着", modifier = Modifier.size(14.dp), tint = Color.White) }
            }
        }
    }
}
