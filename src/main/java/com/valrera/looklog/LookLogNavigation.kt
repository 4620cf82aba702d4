package com.valrera.looklog

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.valrera.looklog.ui.screens.AddClothingScreen

import com.valrera.looklog.ui.screens.LoginScreen
import com.valrera.looklog.ui.screens.MembershipCenterScreen
import com.valrera.looklog.ui.screens.MembershipScreen
import com.valrera.looklog.ui.screens.MembershipStatusScreen

import com.valrera.looklog.ui.screens.CategoryManagementScreen

import com.valrera.looklog.ui.screens.ClothingDetailScreen
import com.valrera.looklog.ui.screens.DiscardedClothesScreen
import com.valrera.looklog.ui.screens.YearSummaryScreen
import com.valrera.looklog.ui.theme.LookLogTheme
import com.valrera.looklog.ui.theme.ThemeManager
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.util.UUID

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
                modifier = Modifier.padding(innerPadding)
            ) {
                // Until the tab screens are in the build (then MainScreenNavGraph takes over), each
                // tab shows its title.
                bottomTabs.forEach { screen ->
                    composable(screen.route) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(screen.title) }
                    }
                }
                // 分类、标签与标签组管理
                composable("category_management") {
                    CategoryManagementScreen(navController, ViewModelProvider.getClosetViewModel(LocalContext.current.applicationContext as Application))
                }
                composable("tag_management") {
                    TagManagementRoute(ViewModelProvider.getClosetViewModel(LocalContext.current.applicationContext as Application), navController)(it)
                }
                composable("tag_group_management") {
                    TagGroupManagementRoute(ViewModelProvider.getClosetViewModel(LocalContext.current.applicationContext as Application), navController)(it)
                }
                // 衣橱（起始页）；后注册的同名路由取代上面的占位
                composable(Screen.Wardrobe.route) {
                    WardrobeRoute(navController, ViewModelProvider.getClosetViewModel(LocalContext.current.applicationContext as Application))(it)
                }
                composable(Screen.FittingRoom.route) { FittingRoomRoute(navController)(it) }
                // 时间线：穿搭日记、月视图、详情
                composable(Screen.Timeline.route) { com.valrera.looklog.ui.screens.TimelineScreen(navController = navController) }
                composable("month_view") {
                    val app = androidx.compose.ui.platform.LocalContext.current.applicationContext as android.app.Application
                    com.valrera.looklog.ui.screens.MonthViewScreen(
                        navController = navController,
                        viewModel = com.valrera.looklog.viewmodels.ViewModelProvider.getTimelineViewModel(app)
                    )
                }
                composable("timeline_detail/{imageId}") { backStackEntry ->
                    val app = androidx.compose.ui.platform.LocalContext.current.applicationContext as android.app.Application
                    com.valrera.looklog.ui.screens.TimelineDetailScreen(
                        imageId = java.util.UUID.fromString(backStackEntry.arguments?.getString("imageId")),
                        navController = navController,
                        timelineViewModel = com.valrera.looklog.viewmodels.ViewModelProvider.getTimelineViewModel(app),
                        closetViewModel = com.valrera.looklog.viewmodels.ViewModelProvider.getClosetViewModel(app),
                        outfitViewModel = com.valrera.looklog.viewmodels.ViewModelProvider.getOutfitViewModel(app)
                    )
                }
                // 添加衣物（单件、来自时间线图片或批量导入）
                composable("add_clothing?timelineImageId={timelineImageId}&fromBatch={fromBatch}") { backStackEntry ->
                    AddClothingScreen(
                        navController = navController,
                        viewModel = ViewModelProvider.getClosetViewModel(LocalContext.current.applicationContext as Application),
                        timelineImageId = backStackEntry.arguments?.getString("timelineImageId")?.let { UUID.fromString(it) },
                        isBatchImport = backStackEntry.arguments?.getString("fromBatch")?.toBoolean() ?: false
                    )
                }

                // 会员与账号
                composable("membership") { MembershipScreen(navController = navController) }
                composable("membership_center") { MembershipCenterScreen(navController = navController) }
                composable("membership_status") { MembershipStatusScreen(navController = navController) }
                composable("login") { LoginScreen(navController = navController) }
                composable("register") { RegisterRoute(navController)(it) }
                composable("account") { AccountRoute(navController)(it) }
                composable("forgotPassword") { ForgotPasswordRoute(navController)(it) }

                // 设置、显示设置、备份与恢复；后注册的同名路由取代上面的占位
                composable(Screen.Settings.route) { SettingsRoute(navController)(it) }
                composable("display_settings") { DisplaySettingsRoute(navController)(it) }
                composable("backup_restore_screen") { BackupRestoreRoute(navController)(it) }

                // 衣物详情、年度总结、断舍离（替换上面的同名占位页）
                composable("clothing_detail/{itemId}?fromBatch={fromBatch}") { entry ->
                    ClothingDetailScreen(
                        itemId = entry.arguments?.getString("itemId"),
                        navController = navController,
                        viewModel = ViewModelProvider.getClosetViewModel(LocalContext.current.applicationContext as Application),
                        fromBatch = entry.arguments?.getString("fromBatch")?.toBoolean() ?: false
                    )
                }
                composable("year_summary") { YearSummaryScreen(navController) }
                composable(Screen.DiscardedClothes.route) {
                    DiscardedClothesScreen(navController, ViewModelProvider.getClosetViewModel(LocalContext.current.applicationContext as Application))
                }
            }
        }
    }
}
