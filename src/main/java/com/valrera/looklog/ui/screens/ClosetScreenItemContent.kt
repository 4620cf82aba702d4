/*
 * Renders one header row for a lazy closet list from state holders the caller passes in, keeping
 * no state of its own. On each recomposition the left group derives an item count and a rounded
 * price total from clothingItems. The right group has four icon buttons. Two of them flip shared
 * MutableState flags that open dropdown menus drawn in the same Box, one opens the tag sheet, and
 * one flips the list/grid flag and saves it through the context's dataStore in the given
 * CoroutineScope. Season and sort choices are not applied here; they are forwarded to
 * ClosetViewModel, and the results come back through the State parameters.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit

import com.valrera.looklog.R
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import com.valrera.looklog.model.SortCriteria
import com.valrera.looklog.model.SortOrder
import com.valrera.looklog.viewmodels.ClosetViewModel

import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Header row of the closet list: item count and total value on the left,
 * view mode, season filter, tag sheet and sort controls on the right.
 */
class ClosetScreenItemContent(
    private val clothingItems: State<List<ClothingItem>>,
    private val showTagSheet: MutableState<Boolean>,
    private val isListMode: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val isDarkTheme: Boolean,
    private val showSeasonMenu: MutableState<Boolean>,
    private val seasonsDisplayList: List<SeasonDisplayInfo>,
    private val selectedSeasonEnums: State<Set<Season>>,
    private val viewModel: ClosetViewModel,
    private val groupByTags: State<Boolean>,
    private val selectedTagsFilter: State<Set<UUID>>,
    private val showSortMenu: MutableState<Boolean>,
    private val sortOptions: List<SortMenuOption>,
    private val currentSortCriteria: State<SortCriteria>,
    private val currentSortOrder: State<SortOrder>
) {
    /**
     * The operator lets a caller invoke an instance like a composable function and pass the
     * LazyItemScope along. Every .value read below registers that State with Compose, so a change
     * to any of them recomposes this row.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // SpaceBetween pins the summary group to the left edge and the control group to the right,
        // with 16 dp of padding applied at both ends.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Summary group: the icon and number pairs are read-only and recomputed from
            // clothingItems each time this row recomposes.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // This tint is fixed and ignores isDarkTheme, unlike the control icons on the
                // right.
                Icon(
                    painter = painterResource(id = R.drawable.clothes_48),
                    contentDescription = "衣物件数",
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFF2CCCD3)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Counts the list exactly as passed in, with no filtering done here, so an empty
                // list shows 0.
                Text(
                    text = "${clothingItems.value.size}",
                    style = MaterialTheme.typography.bodyLarge
                )
                // A 16 dp gap, twice the 8 dp used inside each pair, keeps the count pair visually
                // apart from the value pair.
                Spacer(modifier = Modifier.width(16.dp))
                Icon(
                    painter = painterResource(id = R.drawable.money_50),
                    contentDescription = "总价值",
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFFF8AF1C)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Sums price as a Double, then rounds to the nearest whole number. For example,
                // prices 19.99 and 5.26 total 25.25 and show 25, and a single 10.5 shows 11
                // because ties round up. An empty list sums to 0.0 and shows 0, while a NaN total
                // would make roundToInt throw.
                Text(
                    text = "${clothingItems.value.sumOf { it.price }.roundToInt()}",
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // Control group: each button's icon uses the same 80% alpha white or black tint,
            // chosen by isDarkTheme.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The flag flips before the coroutine launches, so the saved value is the new
                // mode. The DataStore edit runs asynchronously in scope, so the in-memory flag
                // changes at once while the write finishes later. The icon shows the grid drawable
                // while in list mode and the list drawable otherwise.
                CompactIconButton(
                    onClick = {
                        isListMode.value = !isListMode.value
                        scope.launch { context.dataStore.edit { it.saveViewMode(isListMode.value) } }
                    },
                    content = {
                        Icon(
                            painter = painterResource(
                                id = if (isListMode.value) R.drawable.ic_view_grid_24 else R.drawable.list_empty_24
                            ),
                            contentDescription = stringResource(R.string.toggle_list_grid_view),
                            tint = if (isDarkTheme) Color.White.copy(alpha = 0.8f) else Color.Black.copy(alpha = 0.8f)
                        )
                    }
                )
                // Wrapping the button and its DropdownMenu in one Box anchors the menu to this
                // button's position.
                Box(contentAlignment = Alignment.TopStart) {
                    // Toggles rather than sets, so a second tap on the button closes an open menu.
                    CompactIconButton(
                        onClick = { showSeasonMenu.value = !showSeasonMenu.value },
                        content = {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_verified_outline_48),
                                contentDescription = stringResource(R.string.filter_by_season),
                                tint = if (isDarkTheme) Color.White.copy(alpha = 0.8f) else Color.Black.copy(alpha = 0.8f)
                            )
                        }
                    )
                    // IntrinsicSize.Max sizes the menu to its widest entry. Season entries leave
                    // the menu open when tapped, so several can be toggled in one visit. Entries
                    // come from seasonsDisplayList using its first and third components, followed
                    // by a null "none" entry that is also toggled, and an "all" entry that calls
                    // selectAllSeasons instead. Each row's content comes from
                    // CheckableSeasonItemContent, which is given selectedSeasonEnums and item =
                    // null.
                    DropdownMenu(
                        expanded = showSeasonMenu.value,
                        onDismissRequest = { showSeasonMenu.value = false },
                        modifier = Modifier.width(IntrinsicSize.Max),
                        content = {
                            Text(
                                text = stringResource(R.string.filter_by_season),
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                            seasonsDisplayList.forEach { (name, _, enum) ->
                                DropdownMenuItem(
                                    text = { CheckableSeasonItemContent(item = null, context = context, season = enum, label = name, selectedSeasonEnums = selectedSeasonEnums, viewModel = viewModel) },
                                    onClick = { viewModel.toggleSeasonSelection(enum) }
                                )
                            }
                            DropdownMenuItem(
                                text = { CheckableSeasonItemContent(item = null, context = context, season = null, stringResId = R.string.season_none, selectedSeasonEnums = selectedSeasonEnums, viewModel = viewModel) },
                                onClick = { viewModel.toggleSeasonSelection(null) }
                            )
                            DropdownMenuItem(
                                text = { CheckableSeasonItemContent(item = null, context = context, season = null, stringResId = R.string.season_all, selectedSeasonEnums = selectedSeasonEnums, viewModel = viewModel, isAllOption = true) },
                                onClick = {
                                    viewModel.selectAllSeasons()
                                }
                            )
                        }
                    )
                }
                // Sets the sheet flag rather than toggling it, and this row never resets it to
                // false. One drawable appears when grouping by tags is on or at least one tag
                // filter is selected. The other appears only when grouping is off and the tag set
                // is empty.
                CompactIconButton(
                    onClick = {
                        showTagSheet.value = true
                    },
                    content = {
                        Icon(
                            painter = painterResource(
                                id = if (groupByTags.value || selectedTagsFilter.value.isNotEmpty()) R.drawable.transactions_bar_26 else R.drawable.transactions_bar_26_o
                            ),
                            contentDescription = stringResource(R.string.closet_select_items_title),
                            tint = if (isDarkTheme) Color.White.copy(alpha = 0.8f) else Color.Black.copy(alpha = 0.8f)
                        )
                    }
                )
                // The same Box anchoring as the season control, here for the sort menu.
                Box(contentAlignment = Alignment.TopStart) {
                    // Toggles like the season button, so tapping again while the menu is open
                    // closes it.
                    CompactIconButton(
                        onClick = { showSortMenu.value = !showSortMenu.value },
                        content = {
                            Icon(
                                painter = painterResource(R.drawable.filter_off_26),
                                contentDescription = stringResource(R.string.sort_options),
                                tint = if (isDarkTheme) Color.White.copy(alpha = 0.8f) else Color.Black.copy(alpha = 0.8f)
                            )
                        }
                    )
                    // Builds one entry per sortOptions element, destructured into its display text
                    // and criteria. Only the entry equal to currentSortCriteria gets a direction
                    // arrow. Tapping forwards the criteria to requestSortChange and closes the
                    // menu, unlike the season menu. What a repeat tap on the current criteria does
                    // to the order is decided by the view model.
                    DropdownMenu(
                        expanded = showSortMenu.value,
                        onDismissRequest = { showSortMenu.value = false },
                        modifier = Modifier.width(IntrinsicSize.Max),
                        content = {
                            sortOptions.forEach { (displayText, criteria) ->
                                DropdownMenuItem(
                                    text = {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically,
                                            content = {
                                                Text(
                                                    text = displayText,
                                                    modifier = Modifier.weight(1f)
                                                )
                                                if (criteria == currentSortCriteria.value) {
                                                    // weight(1f) on the label pushes this spacer and the
                                                    // arrow to the row's right edge, so arrows line up
                                                    // across labels of different lengths.
                                                    Spacer(modifier = Modifier.width(8.dp))
                                                    // The drawable and the content description use the
                                                    // same ASCENDING check, so they always agree:
                                                    // ascending shows the south icon, and any other
                                                    // order shows the north icon.
                                                    Icon(
                                                        painter = painterResource(
                                                            id = if (currentSortOrder.value == SortOrder.ASCENDING) R.drawable.ic_baseline_south_24 else R.drawable.ic_baseline_north_24
                                                        ),
                                                        contentDescription = if (currentSortOrder.value == SortOrder.ASCENDING) "升序" else "降序",
                                                        modifier = Modifier.size(18.dp)
                                                    )
                                                }
                                            }
                                        )
                                    },
                                    onClick = {
                                        viewModel.requestSortChange(criteria)
                                        showSortMenu.value = false
                                    }
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}
