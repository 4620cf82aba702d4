/*
 * Draws a closet screen's category filter strip inside a lazy grid item: a horizontally scrollable
 * row with one pill per category, followed by a settings pill. Each pill's selected state is
 * worked out from the current filter state whenever the row recomposes. Tapping a category passes
 * it and the view model to ClosetCategoryClick, and the settings pill calls onManageCategories.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valrera.looklog.viewmodels.ClosetViewModel

@Composable
internal fun LazyGridItemScope.ClosetCategoryRowContent(
    isDarkTheme: Boolean,
    onManageCategories: () -> Unit,
    categories: State<List<String>>,
    currentCategoryFilter: State<String?>,
    viewModel: ClosetViewModel
) {
    // The outer row only adds 8dp side padding. The inner row does the scrolling, so pills wider
    // than the screen can still be reached.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With an empty list nothing is drawn, and that includes the settings pill, so the
            // manage action is unreachable from here.
            if (categories.value.isNotEmpty()) {
                // For example, filter null with "全部" compares null to null and is selected, and
                // filter "Tops" selects only the "Tops" pill.
                categories.value.forEach { category ->
                    // "全部" stands for no filter, which is stored as null
                    val isSelected = currentCategoryFilter.value ==
                        if (category == "全部") null else category

                    // Selection is checked first, so a selected pill always uses the theme's
                    // primary colour in either theme.
                    val backgroundColor = when {
                        isSelected -> MaterialTheme.colorScheme.primary
                        isDarkTheme -> Color(0xFF333333)
                        else -> Color(0xFFEEEEEE)
                    }

                    // Text is white in every case except an unselected pill in the light theme,
                    // where it is black.
                    val contentColor = when {
                        isSelected -> Color.White
                        isDarkTheme -> Color.White
                        else -> Color.Black
                    }

                    Surface(
                        onClick = {
                            ClosetCategoryClick(
                                viewModel = viewModel,
                                category = category
                            )
                        },
                        modifier = Modifier.height(40.dp),
                        shape = CircleShape,
                        color = backgroundColor,
                        contentColor = contentColor
                    ) {
                        ClosetCategoryLabel(
                            category = category,
                            contentColor = contentColor
                        )
                    }
                }

                val settingsBackgroundColor = if (isDarkTheme) {
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    Color(0xFFEEEEEE)
                }
                val settingsContentColor = if (isDarkTheme) Color.White else Color.Black

                // No contentColor is given to this Surface, so the label gets its colour only
                // through the explicit contentColor argument.
                Surface(
                    onClick = onManageCategories,
                    modifier = Modifier.height(40.dp),
                    shape = CircleShape,
                    color = settingsBackgroundColor
                ) {
                    ClosetSettingsLabel(contentColor = settingsContentColor)
                }
            }
        }
    }
}
