/*
 * Renders the registration screen for a navigation destination, handing it the navigation
 * controller this route was built with.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.RegisterScreen

/**
 * 注册页面路由
 *
 * @param navController 导航控制器
 */
class RegisterRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The back-stack entry is not forwarded to the screen.
        RegisterScreen(navController)
    }
}
