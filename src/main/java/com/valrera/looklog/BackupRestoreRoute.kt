/*
 * Renders the backup and restore screen for a navigation destination, giving it only a back
 * callback built over the stored controller.
 */
package com.valrera.looklog

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.BackupRestoreScreen
import com.valrera.looklog.ui.screens.PopBackStackAction

/**
 * 备份恢复页面路由
 *
 * @param navController 导航控制器
 */
class BackupRestoreRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The screen gets a PopBackStackAction as its back callback rather than the controller
        // itself.
        BackupRestoreScreen(onNavigateBack = PopBackStackAction(navController))
    }
}
