/*
 * Renders the forgot password screen for a navigation destination, passing it the navigation
 * controller held since this route was constructed.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.ForgotPasswordScreen

/**
 * 忘记密码页面路由
 *
 * @param navController 导航控制器
 */
class ForgotPasswordRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // Navigation away from this screen is left entirely to the screen.
        ForgotPasswordScreen(navController)
    }
}
