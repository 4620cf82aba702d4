/*
 * Renders the wardrobe screen for a navigation destination, with the shared ClosetViewModel and a
 * click handler that opens a clothing item's detail route.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.WardrobeScreen
import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * 首页路由
 *
 * @param navController 导航控制器
 * @param sharedViewModel 共享的ClosetViewModel实例
 */
class WardrobeRoute(
    private val navController: NavHostController, private val sharedViewModel: ClosetViewModel
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // Delegates to WardrobePage so the same screen setup can be used outside a route.
        WardrobePage(navController, sharedViewModel)
    }
}

/**
 * 衣橱页：WardrobeScreen 的另一个名字，点击衣物进入详情
 */
@Composable
fun WardrobePage(navController: NavHostController, sharedViewModel: ClosetViewModel) {
    // The item id is inserted into the route as-is, e.g. id 42 gives "clothing_detail/42", so it
    // must form a valid path segment.
    WardrobeScreen(
        onItemClick = { itemId -> navController.navigate("clothing_detail/$itemId") },
        navController = navController,
        viewModel = sharedViewModel
    )
}
