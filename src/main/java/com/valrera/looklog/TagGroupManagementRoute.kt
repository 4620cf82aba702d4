/*
 * Renders the tag group management screen with a back callback and a ClosetViewModel supplied from
 * outside. Because that view model is shared, changes made on this screen are visible to other
 * screens given the same instance.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.TagGroupManagementScreen
import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * 标签组管理页面路由
 *
 * @param navController 导航控制器
 * @param sharedViewModel 共享的ClosetViewModel实例
 */
class TagGroupManagementRoute(
    private val sharedViewModel: ClosetViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // A new TagGroupManagementBack is built on each call; it only pops the back stack.
        TagGroupManagementScreen(
            onNavigateBack = TagGroupManagementBack(navController),
            closetViewModel = sharedViewModel
        )
    }
}
