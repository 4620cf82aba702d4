/*
 * Draws one clothing item as a card: a 150dp image area that opens the item on tap, an info area
 * whose rows are switched on and off by boolean preferences, and a small round button laid over
 * the bottom-right corner. The picture comes from a thumbnail file derived from imagePath when
 * there is one, else from the in-memory imageData bitmap, else an empty surface-colored box. Each
 * display setting is read from the dataStore preferences and collected as Compose state, so
 * changing one recomposes every card that shows it. The card changes no data itself; taps, wear
 * increments and selection toggles are all passed to callbacks with the item.
 */
package com.valrera.looklog.ui.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.valrera.looklog.R
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.isInSeason
import com.valrera.looklog.ui.screens.SHOW_CATEGORY_KEY
import com.valrera.looklog.ui.screens.SHOW_COST_PER_WEAR_KEY
import com.valrera.looklog.ui.screens.SHOW_NOTE_KEY
import com.valrera.looklog.ui.screens.SHOW_PRICE_KEY
import com.valrera.looklog.ui.screens.SHOW_PURCHASE_DATE_KEY
import com.valrera.looklog.ui.screens.SHOW_SEASON_STATUS_KEY
import com.valrera.looklog.ui.screens.SHOW_WEAR_COUNT_KEY
import com.valrera.looklog.ui.screens.dataStore
import com.valrera.looklog.ui.theme.ThemeManager
import com.valrera.looklog.utils.ImageFileManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.map

/**
 * Every callback is handed the same clothingItem that was passed in. isSelected is only read when
 * isSelectionMode is true, and showWearButton only when it is false.
 */
@Composable
fun ClothingItemCard(
    clothingItem: ClothingItem,
    onClick: (ClothingItem) -> Unit,
    onIncreaseWearCount: (ClothingItem) -> Unit,
    showWearButton: Boolean = true,
    isSelectionMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelected: (ClothingItem) -> Unit = {}
) {
    // Every flow below comes from context.dataStore, so all seven settings read the same
    // preferences data and change together when it is written.
    val context = LocalContext.current
    // Used for the image tap and the wear button; the selection toggle calls its callback without
    // haptic feedback.
    val haptic = LocalHapticFeedback.current
    
    // 初始化ImageFileManager
    val imageFileManager = remember { ImageFileManager(context) }
    
    // 获取缩略图路径
    val thumbnailPath = remember(clothingItem.imagePath) {
        // Keyed on imagePath, so the thumbnail path is only worked out again when the path
        // changes, not on each recomposition. A null imagePath gives a null thumbnailPath, which
        // sends the image area to the imageData or empty branch.
        clothingItem.imagePath?.let { path ->
            val fileName = java.io.File(path).nameWithoutExtension
            // Only the bare file name is passed on: for a path ending in "abc.jpg" the directory
            // and ".jpg" are dropped and "abc" is what getThumbnailPath receives.
            imageFileManager.getThumbnailPath(fileName)
        }
    }
    
    // 读取显示设置
    val showCategory by context.dataStore.data
        .map { it[SHOW_CATEGORY_KEY] ?: false }
        .collectAsState(initial = false)

    // Each initial value matches the fallback used when the key is absent, so the first frame,
    // before the store emits, looks the same as a store with nothing saved. Category, note and
    // purchase date start hidden; the others start shown.
    val showCostPerWear by context.dataStore.data
        .map { it[SHOW_COST_PER_WEAR_KEY] ?: true }
        .collectAsState(initial = true)

    val showSeasonStatus by context.dataStore.data
        .map { it[SHOW_SEASON_STATUS_KEY] ?: true }
        .collectAsState(initial = true)

    // 其他设置
    val showWearCount by context.dataStore.data
        .map { it[SHOW_WEAR_COUNT_KEY] ?: true }
        .collectAsState(initial = true)

    val showPrice by context.dataStore.data
        .map { it[SHOW_PRICE_KEY] ?: true }
        .collectAsState(initial = true)

    val showNote by context.dataStore.data
        .map { it[SHOW_NOTE_KEY] ?: false }
        .collectAsState(initial = false)

    val showPurchaseDate by context.dataStore.data
        .map { it[SHOW_PURCHASE_DATE_KEY] ?: false }
        .collectAsState(initial = false)

    // Secondary text uses onSurface at 60% alpha, so it stays readable in both themes while
    // sitting a step back from the main line.
    val lighterTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    // 定义自定义背景颜色
    val lightModeBackground = Color(0xFFEEEEEE) // 浅色模式背景
    // In dark mode the info area takes the card's own surface color, so it merges with the card;
    // in light mode a fixed grey sets it apart from the image area.
    val darkModeBackground = MaterialTheme.colorScheme.surface // 深色模式背景（跟随主题）

    // 根据当前主题选择对应的背景色
    val infoAreaBackground =
        if (ThemeManager.isDarkTheme()) darkModeBackground else lightModeBackground

    // The outer Box lets the round button be aligned to the bottom-right over the Card. With the
    // Card inset 4dp and the button inset 12dp, the button ends up 8dp inside the card's visible
    // edge.
    Box(modifier = Modifier.fillMaxWidth()) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.elevatedCardElevation(
                defaultElevation = 2.dp,
                pressedElevation = 0.dp
            )
        ) {
            // Only the image area is clickable; taps on the info area below do nothing.
            Column {
                // 图片区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .clickable {
                            // Feedback is given before the callback, so the user feels the tap
                            // even if onClick navigates away.
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onClick(clothingItem) // 点击图片区域时触发回调
                        }
                ) {
                    // The thumbnail file wins over imageData whenever imagePath is set, even if
                    // imageData is also present.
                    if (thumbnailPath != null) {
                        // 使用缩略图
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(File(thumbnailPath))
                                .crossfade(true)
                                .build(),
                            contentDescription = "点击查看详情",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    } else if (clothingItem.imageData != null) {
                        // asImageBitmap wraps the in-memory bitmap for Compose, so this branch
                        // needs no file.
                        Image(
                            bitmap = clothingItem.imageData.asImageBitmap(),
                            contentDescription = "点击查看详情",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // The empty box keeps the 150dp height, so cards without a picture line up
                        // with the others in a grid.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MaterialTheme.colorScheme.surface)
                        )
                    }
                }

                // 信息区域
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(infoAreaBackground)
                        .padding(8.dp)
                ) {

                    // 分类（按设置显示）
                    if (showCategory) {
                        // Category is shown as stored, with no mapping to a display label.
                        Text(
                            text = clothingItem.category,
                            style = MaterialTheme.typography.bodyMedium,
                            color = lighterTextColor
                        )
                    }

                    // 每次穿着成本（按设置显示）
                    if (showCostPerWear) {
                        // displayName is the cost-per-wear text, e.g. "¥30.00/次"; the item has no
                        // name of its own. SHOW_SEASON_STATUS_KEY is read into showSeasonStatus but
                        // never used below.
                        Text(
                            text = clothingItem.displayName,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(vertical = 2.dp)
                        )
                    }

                    // 价格和穿着次数（并排显示，按设置控制）
                    if (showPrice || showWearCount) {
                        // The row is skipped entirely when both settings are off, so it adds no
                        // vertical padding in that case.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 价格（如果启用）
                            if (showPrice) {
                                // "%.0f" drops the decimals by rounding, e.g. a price of 129.6
                                // shows as ¥130. The default locale is used for the digits.
                                Text(
                                    text = "¥${String.format("%.0f", clothingItem.price)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = lighterTextColor
                                )
                            }

                            // 如果两个都显示，中间加间隔
                            if (showPrice && showWearCount) {
                                // The gap is added only when both texts are present, so a single
                                // text is never pushed right by a stray spacer.
                                Spacer(modifier = Modifier.width(8.dp))
                            }

                            // 穿着次数（如果启用）
                            if (showWearCount) {
                                // wearCount is shown as-is; this card only reports wear presses
                                // through onIncreaseWearCount and never changes the count.
                                Text(
                                    text = "已穿 ${clothingItem.wearCount} 次",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = lighterTextColor
                                )
                            }
                        }
                    }

                    // 购买日期（按设置控制）
                    if (showPurchaseDate && clothingItem.purchaseDate != null) {
                        // The pattern gives a four-digit year, then a two-digit month and day,
                        // joined by hyphens, in the device locale.
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        Row(
                            modifier = Modifier.padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.DateRange,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = lighterTextColor
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // The enclosing condition has already excluded a null purchaseDate.
                            Text(
                                text = dateFormat.format(clothingItem.purchaseDate!!),
                                style = MaterialTheme.typography.bodySmall,
                                color = lighterTextColor
                            )
                        }
                    }

                    // 备注（按设置控制）
                    if (showNote && !clothingItem.note.isNullOrEmpty()) {
                        // isNullOrEmpty hides null and "" notes, but a note made only of spaces
                        // still takes up a row.
                        Text(
                            text = clothingItem.note.toString(),
                            style = MaterialTheme.typography.bodySmall,
                            color = lighterTextColor,
                            modifier = Modifier.padding(vertical = 2.dp)
                        )
                    }

                }
            }
        }

        // 浮动按钮放在Box中Card的外面，右下角
        if (isSelectionMode) {
            // Selection mode takes precedence: while it is on, the wear button is never shown,
            // whatever showWearButton is.
            FloatingActionButton(
                onClick = { onToggleSelected(clothingItem) },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 12.dp)
                    .size(22.dp),
                shape = CircleShape,
                containerColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                    pressedElevation = 0.dp
                )
            ) {
                // Selected shows a white check on the primary color; unselected shows an outline
                // circle on a transparent background, so only the icon changes how the button
                // looks.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Filled.Done,
                        contentDescription = "已选择",
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                } else {
                    // Unlike the check icon, this drawable is tinted with onSurface so it stays
                    // visible on a transparent button in either theme.
                    Icon(
                        painter = painterResource(id = R.drawable.circle_24dp),
                        contentDescription = "选择此衣物",
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        } else if (showWearButton && clothingItem.isInSeason()) {
            // Shown only when not selecting, when the caller allows it and when isInSeason()
            // returns true for the item; otherwise the card has no button at all. Its color is
            // fixed and does not follow the theme.
            FloatingActionButton(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onIncreaseWearCount(clothingItem)
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 12.dp)
                    .size(22.dp),
                shape = CircleShape,
                containerColor = Color(0xFF4CAF50),
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 0.dp,
                    pressedElevation = 0.dp
                )
            ) {
                // White on the fixed green container keeps the check visible in both light and
                // dark themes.
                Icon(
                    imageVector = Icons.Default.Done,
                    contentDescription = "穿着",
                    modifier = Modifier.size(14.dp),
                    tint = Color.White
                )
            }
        }
    }
}
