/*
 * Lays out one month as a seven-column calendar, Monday first, and puts the day's outfit photo in
 * each cell that has one. The view model's timeline images are grouped by date once per change to
 * the list. The displayed month is a saveable YearMonth moved by the arrow buttons. Each day cell
 * looks up its date in that map. Cells with a photo navigate to the timeline detail route for that
 * image's id, while empty days and padding cells do nothing.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valrera.looklog.viewmodels.TimelineViewModel
import java.time.LocalDate
import java.time.YearMonth

/**
 * 月视图：按月显示每一天及当天的穿搭照片，可切换月份，点有照片的一天进入详情。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonthViewScreen(navController: NavHostController, viewModel: TimelineViewModel) {
    val timelineImages by viewModel.timelineImages.collectAsState()
    // Starts at the current month and survives configuration changes, so rotating the device keeps
    // the month the user moved to.
    var currentMonth by rememberSaveable { mutableStateOf(YearMonth.now()) }
    // Keyed on the image list, so grouping reruns only when the flow emits a new list, not on a
    // month change or other recomposition.
    val imagesByDate = remember(timelineImages) { timelineImages.groupBy { it.date } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("月视图") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // YearMonth arithmetic rolls the year, so going back from January gives December
                // of the previous year. Neither direction has a limit.
                IconButton(onClick = { currentMonth = currentMonth.minusMonths(1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "上个月")
                }
                Text(
                    "${currentMonth.year}年${currentMonth.monthValue}月",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                IconButton(onClick = { currentMonth = currentMonth.plusMonths(1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "下个月")
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // The header order must match the Monday-first padding below, since the grid
                // simply fills seven columns left to right.
                listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                    Text(it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
                }
            }
            // 周一为一周的第一天，月初之前用空格补齐
            val leadingBlanks = currentMonth.atDay(1).dayOfWeek.value - 1
            // Example: for a 30-day month whose first day is a Sunday, dayOfWeek.value is 7. That
            // gives 6 blanks and 36 cells, so the grid has six rows with the 1st under 日.
            val days: List<LocalDate?> = List(leadingBlanks) { null } + (1..currentMonth.lengthOfMonth()).map { currentMonth.atDay(it) }
            LazyVerticalGrid(columns = GridCells.Fixed(7), modifier = Modifier.fillMaxSize()) {
                items(days) { date ->
                    if (date == null) {
                        // Blank cells keep a cell-shaped space with no content and no click
                        // handling.
                        Spacer(Modifier.aspectRatio(0.75f))
                    } else {
                        // Only the first image recorded for a date is shown; any others for that
                        // day are not displayed.
                        val image = imagesByDate[date]?.firstOrNull()
                        Box(
                            modifier = Modifier
                                .padding(2.dp)
                                .aspectRatio(0.75f)
                                .clip(RoundedCornerShape(6.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable(enabled = image != null) { navController.navigate("timeline_detail/${image?.id}") }
                        ) {
                            // The photo is added before the day number, and Box draws later
                            // children on top, so the number stays visible over the crop. An image
                            // without a bitmap shows only the number, but its cell is still
                            // clickable.
                            image?.imageData?.let { bitmap ->
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = "穿搭 $date",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            // LocalDate.now() is read during composition, so today's number is
                            // drawn in primary; the highlight moves only when the screen
                            // recomposes after the date changes.
                            Text(
                                "${date.dayOfMonth}",
                                modifier = Modifier.padding(4.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = if (date == LocalDate.now()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
    }
}
