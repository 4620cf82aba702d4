/*
 * Builds a Compose screen that summarises one year of clothing purchases from the state of a view
 * model. YearSummaryScreen collects the view model's uiState and shows a spinner while it loads.
 * Once loaded, it shows a lazy list of sections: a year switcher that calls previousYear/nextYear,
 * two total cards, two five-column thumbnail grids, a pair of highlight cards and a twelve-month
 * bar chart. Every tappable item calls navigate with the route "clothing_detail/{id}".
 * ClothingThumbnail and HighlightThumbnail load bitmaps through ImageFileManager.loadThumbnail
 * during composition, keyed on the item's image path.
 */
package com.valrera.looklog.ui.screens

import android.app.Application
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.utils.ImageFileManager
import com.valrera.looklog.viewmodels.ViewModelProvider
import com.valrera.looklog.viewmodels.YearSummaryUiState
import java.io.File

/**
 * # YearSummaryScreen
 *
 * 年度总账单页：按年份展示购入统计、衣物列表、年度亮点与每月购入件数图表。
 * 数据加载中时显示居中的进度指示器。
 *
 * @param navController 路由容器，用于顶部栏返回与跳转到衣物详情
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YearSummaryScreen(
    navController: NavController,
) {
    val context = LocalContext.current
    // applicationContext is cast with as, so a context whose applicationContext is not an
    // Application would throw ClassCastException here; the view model is requested with the
    // Application, not the Activity context.
    val application = context.applicationContext as Application
    val viewModel = ViewModelProvider.getYearSummaryViewModel(application)
    // collectAsState with no initial value only exists for StateFlow, so the first composition
    // already has a state; each new emission recomposes the screen, and the by-delegate reads the
    // latest value.
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("年度总账单") }, navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                    )
                }
            })
        },
    ) { paddingValues ->
        when {
            // While isLoading is true, the list is not composed at all, so the previous year's
            // sections are not shown during a reload.
            uiState.isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }

            else -> {
                // Each section is its own lazy item, so sections below the fold are composed only
                // when scrolled into view.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        // The screen does not hold the year itself; the view model changes it, and
                        // the new year and figures come back through uiState.
                        YearSelector(
                            year = uiState.year,
                            onPrevious = { viewModel.previousYear() },
                            onNext = { viewModel.nextYear() },
                        )
                    }
                    item {
                        OverviewCards(uiState)
                    }
                    // The item's id is put straight into the route string; the three navigation
                    // lambdas on this screen all build the same route.
                    item {
                        ClothingGridCard(
                            title = "今年最穿这件",
                            items = uiState.mostWornThisYearTopItems,
                            onItemClick = { item ->
                                navController.navigate("clothing_detail/${item.id}")
                            },
                        )
                    }
                    item {
                        ClothingGridCard(
                            title = "今年使用最少",
                            items = uiState.leastUsedThisYearBottomItems,
                            onItemClick = { item ->
                                navController.navigate("clothing_detail/${item.id}")
                            },
                        )
                    }
                    item {
                        HighlightsCard(
                            uiState = uiState,
                            onItemClick = { item ->
                                navController.navigate("clothing_detail/${item.id}")
                            },
                        )
                    }
                    // The array is read by index with 0 as the first month; the chart labels index
                    // i as month i + 1.
                    item {
                        MonthlyPurchaseChartCard(monthCounts = uiState.monthlyAcquiredCounts)
                    }
                }
            }
        }
    }
}

// ── 年份选择器 ──────────────────────────────────────────────────────

/**
 * # YearSelector
 *
 * 居中的年份切换器：
 * - **左箭头**：切换到前一年
 * - **年份文本**：显示当前查看年份
 * - **右箭头**：切换到后一年
 */
@Composable
private fun YearSelector(
    year: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onPrevious,
            content = {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "前一年",
                )
            },
        )
        Text(
            text = "$year 年",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        IconButton(
            onClick = onNext,
            content = {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "后一年",
                )
            },
        )
    }
}

// ── Overview Cards ───────────────────────────────────────────────────

/**
 * # OverviewCards
 *
 * 两张汇总卡片，横向平分：
 * - 左卡：本年购入件数
 * - 右卡：本年花费总额
 *
 * 数值文字使用主题色渐变，突出核心数据。
 */
@Composable
private fun OverviewCards(uiState: YearSummaryUiState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both cards get weight(1f), so they split the row width equally after the 12dp gap.
        SummaryCard(
            title = "购入件数",
            value = uiState.acquiredCount.toString(),
            modifier = Modifier.weight(1f),
        )
        // %.0f rounds to a whole number with half-up rounding (1234.5 → "¥1235") and formats with
        // the default locale.
        SummaryCard(
            title = "总花费",
            value = "¥${String.format("%.0f", uiState.totalSpent)}",
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Shows a small title over a bold value whose glyphs are filled with a horizontal gradient from
 * the primary to the secondary color.
 */
@Composable
private fun SummaryCard(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // The theme colors are read here during composition, because the drawWithCache lambda is not
    // composable and cannot read MaterialTheme itself.
    val primaryColor = MaterialTheme.colorScheme.primary
    val secondaryColor = MaterialTheme.colorScheme.secondary
    val gradientColors = listOf(primaryColor, secondaryColor)
    androidx.compose.material3.Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            // graphicsLayer with alpha below 1 forces the text into its own offscreen layer, so
            // SrcAtop blends only against the text's pixels and not the card behind it; the
            // onPrimary color is then fully covered by the gradient while the glyph alpha is kept.
            Text(
                text = value,
                modifier = Modifier
                    .graphicsLayer(alpha = 0.99f)
                    .drawWithCache {
                        // 在文字上叠加渐变，仅保留文字像素
                        val brush = Brush.horizontalGradient(gradientColors)
                        // drawWithCache keeps the brush until the size or captured values change,
                        // instead of building it on every draw.
                        onDrawWithContent {
                            // Content must be drawn first so the text is the destination for
                            // SrcAtop; with the rectangle drawn first, there would be nothing for
                            // it to land on.
                            drawContent()
                            drawRect(brush, blendMode = BlendMode.SrcAtop)
                        }
                    },
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
    }
}

/**
 * Lays out items in a fixed five-column grid made of Rows, not a lazy grid; a nested lazy grid
 * inside a LazyColumn item would be measured with unbounded height.
 */
@Composable
private fun ClothingGridCard(
    title: String,
    items: List<ClothingItem>,
    onItemClick: (ClothingItem) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            val columns = 5
            val spacing = 6.dp

            // An empty list shows a message line instead of the grid.
            if (items.isEmpty()) {
                Text(
                    text = "今年还没有记录购入衣物",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Splits items into rows of five; for example, 7 items give one row of 5 and one
                // of 2.
                val gridRows = items.chunked(columns)
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    val padding = 2.dp
                    // Subtracts the four 6dp gaps plus 2dp on each side; with maxWidth 320dp,
                    // totalSpacing is 24 + 4 = 28dp and each cell is (320 − 28) / 5 = 58.4dp. The
                    // 2dp is only subtracted, so a full row takes 316dp.
                    val totalSpacing = spacing * (columns - 1) + padding * 2
                    val cellSize = (maxWidth - totalSpacing) / columns.toFloat()
                    Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
                        gridRows.forEach { rowItems ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(spacing),
                            ) {
                                rowItems.forEach { item ->
                                    ClothingThumbnail(
                                        clothingItem = item,
                                        size = cellSize,
                                        onClick = { onItemClick(item) },
                                    )
                                }
                                // Pads the last row with empty cells so every row holds five
                                // cells; a row of 2 items gets 3 blank boxes.
                                val remaining = columns - rowItems.size
                                repeat(remaining) {
                                    Box(modifier = Modifier.size(cellSize))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one square, clickable grid cell with a rounded, faintly tinted background, showing the
 * item's thumbnail or a one-letter fallback.
 */
@Composable
private fun ClothingThumbnail(
    clothingItem: ClothingItem,
    size: androidx.compose.ui.unit.Dp,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one ImageFileManager for the life of this cell in the composition.
    val imageFileManager = remember { ImageFileManager(context) }
    // The thumbnail is loaded during composition and remembered per imagePath, so it is loaded
    // again only when the path changes. The lookup uses the file's base name (for example
    // "/a/b/shirt1.jpg" gives "shirt1"), and a null path gives a null bitmap.
    val thumbnailBitmap = remember(clothingItem.imagePath) {
        clothingItem.imagePath?.let { imagePath ->
            val fileName = File(imagePath).nameWithoutExtension
            imageFileManager.loadThumbnail(fileName)
        }
    }
    val shape = RoundedCornerShape(8.dp)

    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (thumbnailBitmap != null) {
            Image(
                bitmap = thumbnailBitmap.asImageBitmap(),
                contentDescription = clothingItem.category,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Without a bitmap, the first character of category is shown, or "C" when category is
            // empty.
            Text(
                text = clothingItem.category.firstOrNull()?.toString() ?: "C",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Works like ClothingThumbnail but accepts a null item and has no click or background; the
 * fallback label tells an item without an image apart from no item at all.
 */
@Composable
private fun HighlightThumbnail(
    item: ClothingItem?,
    size: androidx.compose.ui.unit.Dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val imageFileManager = remember { ImageFileManager(context) }
    val thumbnailBitmap = remember(item?.imagePath) {
        item?.imagePath?.let { imagePath ->
            val fileName = File(imagePath).nameWithoutExtension
            imageFileManager.loadThumbnail(fileName)
        }
    }

    // Padding comes after clip, so the image sits 8dp inside the rounded outline; a 110dp box
    // leaves a 94dp image area.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(26.dp))
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (thumbnailBitmap != null) {
            Image(
                bitmap = thumbnailBitmap.asImageBitmap(),
                contentDescription = item?.category ?: "highlight-image",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            val label = if (item != null) "无图" else "暂无"
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Builds the highlight cards from uiState and lays them out two per row under a heading.
 */
@Composable
private fun HighlightsCard(
    uiState: YearSummaryUiState,
    onItemClick: (ClothingItem) -> Unit,
) {
    val mostWornItem = uiState.mostWornThisYear
    // The count text is used only when mostWornThisYear is non-null; otherwise the placeholder
    // text is shown whatever mostWornCount holds.
    val mostWornText = if (mostWornItem == null) "暂无数据" else "${uiState.mostWornCount} 次"
    // A null cost-per-wear shows the placeholder; otherwise one decimal with the default locale,
    // for example 12.345 becomes "¥12.3/次".
    val bestValueText = uiState.bestValueCostPerWear?.let { value ->
        "¥${String.format("%.1f", value)}/次"
    } ?: "暂无数据"

    fun buildHighlightCards(): List<HighlightCardData> = listOf(
        HighlightCardData(
            title = "穿得最多",
            valueText = mostWornText,
            item = uiState.mostWornThisYear,
        ),
        HighlightCardData(
            title = "最回本",
            valueText = bestValueText,
            item = uiState.bestValueThisYear,
        ),
    )

    val highlightCards = buildHighlightCards()
    // Groups the cards into pairs, one pair per row.
    val rowsOfCards = highlightCards.chunked(2)

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = "年度亮点",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))

            rowsOfCards.forEachIndexed { rowIndex, rowCards ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowCards.forEach { card ->
                        HighlightSpotlightCard(
                            data = card,
                            onItemClick = onItemClick,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // A row with a single card gets a spacer with the same weight and aspect
                    // ratio, so the lone card stays half width and the row keeps the height of a
                    // full row.
                    if (rowCards.size == 1) {
                        Spacer(modifier = Modifier.weight(1f).aspectRatio(0.85f))
                    }
                }
                // Adds 12dp between rows but not after the last one.
                if (rowIndex != rowsOfCards.lastIndex) {
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

@Composable
private fun HighlightSpotlightCard(
    data: HighlightCardData,
    onItemClick: (ClothingItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable is added only when the card has an item, so a card without data does not respond
    // to taps and onItemClick always receives a non-null item.
    Surface(
        modifier = modifier
            .let { base ->
                val item = data.item
                if (item != null) {
                    base.clickable { onItemClick(item) }
                } else {
                    base
                }
            }
            .fillMaxWidth()
            .aspectRatio(0.85f),
        shape = RoundedCornerShape(28.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(18.dp),
        ) {
            Text(
                text = data.title,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))

            // weight(1f) gives this box all the height left between the title and the value text,
            // and the 110dp thumbnail is centered in it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                HighlightThumbnail(
                    item = data.item,
                    size = 110.dp,
                )
            }

            Spacer(Modifier.height(12.dp))
            Text(
                text = data.valueText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Wraps the monthly bar chart in a card with a heading.
 */
@Composable
private fun MonthlyPurchaseChartCard(monthCounts: IntArray) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = "每月购入件数",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            MonthlyBarChart(monthCounts = monthCounts)
        }
    }
}

@Composable
private fun MonthlyBarChart(monthCounts: IntArray) {
    // maxCount is at least 1, so an empty or all-zero array does not divide by zero and simply
    // draws flat bars. With a maximum of 4, a month with 2 gets fraction 0.5 and a 70dp bar.
    val maxCount = maxOf(1, monthCounts.maxOrNull() ?: 0)
    val barAreaHeight = 140.dp

    Column(modifier = Modifier.fillMaxWidth()) {
        // The bar row is at least 140dp high and grows to fit the tallest bar with its labels;
        // bars are aligned to its bottom edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = barAreaHeight),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Always draws twelve columns; getOrNull turns months missing from a shorter array
            // into 0, and entries past index 11 are ignored.
            for (month in 0..11) {
                val count = monthCounts.getOrNull(month) ?: 0
                val fraction = count.toFloat() / maxCount.toFloat()
                val barHeight = barAreaHeight * fraction
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The count label appears only above non-zero bars; a zero month gets a
                    // zero-height bar with only its month number.
                    if (count > 0) {
                        Text(
                            text = count.toString(),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(barHeight)
                            .clip(RoundedCornerShape(6.dp))
                            .background(MaterialTheme.colorScheme.primary),
                    )
                    // The 6dp gap and the month number sit below every bar, so all bars share a
                    // baseline inside the bottom-aligned row.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = (month + 1).toString(),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The caption uses the raw maximum, so it shows 0 for an empty or all-zero year, while the
        // bars scale by the clamped maxCount.
        Text(
            text = "最高 ${monthCounts.maxOrNull() ?: 0} 件/月",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
