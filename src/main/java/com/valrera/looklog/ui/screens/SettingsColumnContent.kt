/*
 * Lays out the settings list as a top-aligned column of rows, each tying a title and icon to a
 * handler object built from the navigation controller or from shared state. The membership State
 * and the remove-background flag are read during composition, so changes to them redraw the rows.
 * The remove-background row passes the same flag, context and scope to both its row click and its
 * trailing switch, so either control changes the one setting.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DisplaySettings
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Label
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.navigation.NavController
import com.valrera.looklog.viewmodels.MembershipInfo
import kotlinx.coroutines.CoroutineScope

/**
 * clothingCount is a plain Int captured at construction, so a new count needs a new instance.
 */
internal class SettingsColumnContent(
    private val clothingCount: Int,
    private val membershipInfo: State<MembershipInfo>,
    private val navController: NavController,
    private val removeBackgroundByDefault: MutableState<Boolean>,
    private val context: Context,
    private val coroutineScope: CoroutineScope
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The subtitle shows the raw count and, while membership is inactive, appends the /30
            // cap and upgrade note. For example, 12 items without membership read as 12/30 plus
            // the note, and with membership as just 12.
            SettingsItem(
                title = "衣橱统计",
                subtitle = "${clothingCount}${if (!membershipInfo.value.isActive()) "/30 升级解锁无限衣橱" else ""}",
                onClick = MembershipDestinationAction(navController, membershipInfo),
                imageVector = Icons.Default.Favorite
            )

            SettingsItem(
                title = "年度总结",
                subtitle = "查看今年购入/穿着数据",
                onClick = YearSummaryNavigation(navController),
                imageVector = Icons.Default.BarChart
            )

            SettingsItem(
                title = "断舍离衣物",
                onClick = DiscardedClothesNavigation(navController),
                imageVector = Icons.Default.Delete
            )

            SettingsItem(
                title = "显示设置",
                onClick = DisplaySettingsNavigation(navController),
                imageVector = Icons.Default.DisplaySettings
            )

            SettingsItem(
                title = "标签管理",
                onClick = TagManagementNavigation(navController),
                imageVector = Icons.Default.Label
            )

            SettingsItem(
                title = "默认移除图片背景",
                onClick = RemoveBackgroundToggle(removeBackgroundByDefault, context, coroutineScope),
                trailingContent = {
                    RemoveBackgroundSwitch(removeBackgroundByDefault, context, coroutineScope)
                },
                imageVector = Icons.Default.AutoFixHigh
            )

        }
    }
}
