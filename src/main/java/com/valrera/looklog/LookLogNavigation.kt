package com.valrera.looklog

import android.app.Application
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.valrera.looklog.ui.theme.LookLogTheme
import com.valrera.looklog.ui.theme.ThemeManager
import com.valrera.looklog.viewmodels.ViewModelProvider

// 底部导航栏的五个标签页
private val bottomTabs = listOf(Screen.Wardrobe, Screen.FittingRoom, Screen.Timeline, Screen.DiscardedClothes, Screen.Settings)

/**
 * The app shell: theme from ThemeManager, the bottom tab bar and the NavHost.
 */
@Composable
fun LookLogNavigation() {
    LookLogTheme(darkTheme = ThemeManager.isDarkTheme()) {
        val navController = rememberNavController()
        val backStackEntry by navController.currentBackStackEntryAsState()
        // 各页面的路由由 MainScreenNavGraph 注册，共享同一个 ClosetViewModel
        val app = LocalContext.current.applicationContext as Application
        val navGraph = remember(navController) { MainScreenNavGraph(navController, ViewModelProvider.getClosetViewModel(app)) }
        Scaffold(
            bottomBar = {
                NavigationBar {
                    bottomTabs.forEach { screen ->
                        NavigationBarItem(
                            selected = backStackEntry?.destination?.route == screen.route,
                            onClick = {
                                navController.navigate(screen.route) {
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            // Screen.icon is either a drawable id or an ImageVector.
                            icon = {
                                val icon = screen.icon
                                if (icon is ImageVector) Icon(icon, contentDescription = null)
                                else Icon(painterResource(icon as Int), contentDescription = null, modifier = Modifier.size(24.dp))
                            },
                            label = { Text(screen.title) }
                        )
                    }
                }
            }
        ) { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = Screen.Wardrobe.route,
                modifier = Modifier.padding(innerPadding),
                builder = navGraph
            )
        }
    }
}
