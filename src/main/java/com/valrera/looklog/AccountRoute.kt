/*
 * Renders the account screen for a navigation destination, giving it the controller this route was
 * built with so the screen can navigate onward itself.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.AccountScreen

/**
 * 个人页面路由
 *
 * @param navController 导航控制器
 */
class AccountRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // Only the controller is passed on, so the screen sees no arguments from the entry.
        AccountScreen(navController)
    }
}
