/*
 * Draws the closet grid's header row, with the item count and rounded total price on the left and,
 * on the right, a list/grid toggle, a season filter dropdown, a tag sheet button and a sort
 * dropdown. The caller hands in Compose state holders, and Show reads their values during
 * composition, so the row recomposes when any of them changes. The mutable flags go to helper
 * factories that build the click, dismiss and menu-content lambdas. Each dropdown's expanded flag
 * is one shared MutableState: its toggle and dismiss handlers change the same value the menu
 * reads.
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
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DropdownMenu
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
import androidx.compose.ui.unit.dp
import com.valrera.looklog.R
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import com.valrera.looklog.model.SortCriteria
import com.valrera.looklog.model.SortOrder
import com.valrera.looklog.viewmodels.ClosetViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * 衣橱网格顶部区域组件
 * 封装衣物件数/总价、列表模式切换、季节筛选、标签筛选与排序等顶部操作区的 UI 与交互逻辑
 */
class ClosetItemsHeader(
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
     * Called from inside a lazy grid item; every value shown comes from the state passed to the
     * constructor, not from parameters here.
     */
    @Composable
    fun Show(itemScope: LazyGridItemScope) {
        // SpaceBetween pushes the summary group and the action group to opposite edges of the
        // full-width row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // 左侧：衣物件数和总价
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(R.drawable.clothes_48),
                    contentDescription = "衣物件数",
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFF2CCCD3)
                )
                Spacer(Modifier.width(8.dp))
                // Reading clothingItems.value here subscribes this text to the list, so the count
                // updates when the list in state changes; an empty list shows 0.
                Text(
                    text = "${clothingItems.value.size}",
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.width(16.dp))
                Icon(
                    painter = painterResource(R.drawable.money_50),
                    contentDescription = "总价值",
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFFF8AF1C)
                )
                Spacer(Modifier.width(8.dp))
                // sumOf over price returns 0 for an empty list, so the total shows 0 rather than
                // failing.
                val total = clothingItems.value.sumOf { it.price }
                // roundToInt rounds to the nearest whole number, with ties going up. For example,
                // prices 19.99 and 30.2 sum to 50.19, which shows as 50, and 12.5 shows as 13. A
                // NaN sum throws, and sums beyond the Int range clamp to Int.MAX_VALUE or
                // Int.MIN_VALUE.
                val roundedTotal = total.roundToInt()
                Text(text = "$roundedTotal", style = MaterialTheme.typography.bodyLarge)
            }
            
            // 右侧：列表/网格切换、按季节筛选、按标签分组和排序
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 列表/网格切换按钮
                CompactIconButton(
                    onClick = ClosetListModeClick(isListMode, scope, context),
                    content = ClosetListModeIcon(isDarkTheme, isListMode)
                )
                
                // 按季节筛选菜单
                Box(contentAlignment = Alignment.TopStart) {
                    // The button and its menu share a Box, so the DropdownMenu is placed relative
                    // to this button.
                    CompactIconButton(
                        onClick = ClosetSeasonMenuToggle(showSeasonMenu),
                        content = ClosetSeasonButtonIcon(isDarkTheme)
                    )

                    // IntrinsicSize.Max sizes the menu to its widest entry so season labels are
                    // not cut off. The menu shows exactly while showSeasonMenu is true.
                    DropdownMenu(
                        expanded = showSeasonMenu.value,
                        onDismissRequest = ClosetSeasonMenuDismiss(showSeasonMenu),
                        modifier = Modifier.width(IntrinsicSize.Max),
                        content = ClosetSeasonMenuContent(seasonsDisplayList, selectedSeasonEnums, viewModel, scope, context)
                    )
                }
                
                // 标签筛选/分组按钮
                CompactIconButton(
                    onClick = ClosetTagSheetToggle(showTagSheet),
                    content = ClosetGroupByTagsIcon(isDarkTheme, groupByTags, selectedTagsFilter)
                )
                
                // 排序按钮
                Box(contentAlignment = Alignment.TopStart) {
                    // Built the same way as the season button, but with showSortMenu as its own
                    // flag, so both menus can be toggled independently.
                    CompactIconButton(
                        onClick = ClosetSortMenuToggle(showSortMenu),
                        content = ClosetSortButtonIcon(isDarkTheme)
                    )

                    // Unlike the season menu content, the sort content also receives showSortMenu,
                    // giving it access to the menu's open flag besides the dismiss handler.
                    DropdownMenu(
                        expanded = showSortMenu.value,
                        onDismissRequest = ClosetSortMenuDismiss(showSortMenu),
                        modifier = Modifier.width(IntrinsicSize.Max),
                        content = ClosetSortMenuContent(sortOptions, currentSortCriteria, currentSortOrder, viewModel, scope, context, showSortMenu)
                    )
                }
            }
        }
    }
}
