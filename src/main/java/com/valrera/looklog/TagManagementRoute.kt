/*
 * Renders the tag management screen with two navigation callbacks and a shared ClosetViewModel.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.TagManagementScreen
import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * 标签管理页面路由
 *
 * @param navController 导航控制器
 * @param sharedViewModel 共享的ClosetViewModel实例
 */
class TagManagementRoute(
    private val sharedViewModel: ClosetViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // Back pops one entry; the group callback pushes "tag_group_management" on top of this
        // screen, so backing out of that screen returns here.
        TagManagementScreen(
            onNavigateBack = TagManagementBack(navController),
            onNavigateToTagGroupManagement = OpenTagGroupManagement(navController),
            closetViewModel = sharedViewModel
        )
    }
}
