/*
 * Draws a horizontally scrolling row of pill-shaped category chips with a settings button at the
 * end, for use as one item inside a lazy list. The category list and the current filter are read
 * from State objects, so the row redraws when either changes. Tapping a chip passes the choice to
 * the view model's filterByCategory, with the "全部" entry mapped to null. Tapping the settings
 * button calls onManageCategories. When the category list is empty, nothing is drawn inside the
 * outer row.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ClosetCategoryRowItem(
    isDarkTheme: Boolean,
    onManageCategories: () -> Unit,
    categories: State<List<String>>,
    currentCategoryFilter: State<String?>,
    viewModel: com.valrera.looklog.viewmodels.ClosetViewModel
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 横向滚动容器
        val scrollState = rememberScrollState()

        // The remembered scroll state keeps the scroll offset across recompositions. Together with
        // horizontalScroll, it lets the chips run past the screen width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With an empty list, neither the chips nor the settings button appear, so this row
            // offers no way to reach category management until at least one category exists.
            if (categories.value.isNotEmpty()) {
                // 分类列表
                for (category in categories.value) {
                    // The "全部" entry counts as selected when the filter is null, and any other
                    // entry when the filter equals its name. For example, with the filter null
                    // only "全部" is highlighted, and with the filter "Shoes" only "Shoes" is.
                    val isSelected = currentCategoryFilter.value ==
                            (if (category == "全部") null else category)

                    // A selected chip takes the theme's primary colour. Unselected chips use a
                    // fixed grey that depends on isDarkTheme.
                    val backgroundColor = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else if(isDarkTheme) {
                        Color(0xFF333333)
                    } else {
                        Color(0xFFEEEEEE)
                    }

                    // Text is white on selected chips and on unselected chips in dark theme, and
                    // black otherwise.
                    val textColor = if (isSelected) {
                        Color.White
                    } else if(isDarkTheme) {
                        Color.White
                    } else {
                        Color.Black
                    }

                    Surface(
                        modifier = Modifier
                            .height(40.dp),
                        shape = CircleShape,
                        color = backgroundColor,
                        contentColor = textColor,
                        onClick = {
                            if (category == "全部") {
                                // Passing null here matches the null check in isSelected, so
                                // tapping "全部" highlights that same chip.
                                viewModel.filterByCategory(null)
                            } else {
                                viewModel.filterByCategory(category)
                            }
                        }
                    ) {
                        // The end padding adds 8.dp only for "全部", which makes that pill wider on
                        // its right side than the others.
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 16.dp, vertical = 8.dp) // 按钮内部边距
                                .padding(end = if (category == "全部") 8.dp else 0.dp), // "全部"后额外间距
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = category,
                                color = textColor,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }

                // 设置按钮（放在最后）- 风格与分类按钮一致
                val settingsBackgroundColor = if(isDarkTheme) {
                    // In dark theme the settings button uses surfaceVariant rather than the fixed
                    // grey of unselected chips, so the two may not match.
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    Color(0xFFEEEEEE)
                }

                val settingsTextColor = if(isDarkTheme) {
                    Color.White
                } else {
                    Color.Black
                }

                // This button is placed after the loop, so it is always the last element in the
                // scrolling row.
                Surface(
                    modifier = Modifier
                        .height(40.dp),
                    shape = CircleShape,
                    color = settingsBackgroundColor,
                    onClick = onManageCategories
                ) {
                    // The two paddings stack to a 24.dp inset on the left and 16.dp on the right,
                    // which shifts the icon off centre.
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .padding(start = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The content description gives screen readers a label, because the icon
                        // has no visible text.
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = "设置",
                            modifier = Modifier.size(20.dp),
                            tint = settingsTextColor
                        )
                    }
                }
            }
        }
    }
}
