/*
 * Renders the settings screen for a navigation destination, handing it the navigation controller
 * this route was built with.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.SettingsScreen

/**
 * 设置页面路由
 *
 * @param navController 导航控制器
 */
class SettingsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The back-stack entry is not forwarded to the screen.
        SettingsScreen(navController)
    }
}
