/*
 * Renders the display settings screen for a navigation destination, passing it the navigation
 * controller this route was created with.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.DisplaySettingsScreen

/**
 * 显示设置页面路由
 *
 * @param navController 导航控制器
 */
class DisplaySettingsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The back-stack entry is not forwarded, so the screen reads nothing from it.
        DisplaySettingsScreen(navController)
    }
}
