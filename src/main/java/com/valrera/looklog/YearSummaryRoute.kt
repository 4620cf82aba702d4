/*
 * Renders the year summary screen for a navigation destination, passing it the navigation
 * controller this route was constructed with.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.YearSummaryScreen

/**
 * 年度总结页面路由
 *
 * @param navController 导航控制器
 */
class YearSummaryRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The back-stack entry is not forwarded to the screen.
        YearSummaryScreen(navController)
    }
}
