/*
 * Registers the destinations of the app's main navigation graph on a NavGraphBuilder, mapping each
 * route string to the screen composable it shows. The class is itself a function from
 * NavGraphBuilder to Unit, so an instance can be passed directly to whatever builds the graph. One
 * ClosetViewModel is captured at construction and handed to the closet-related screens, so
 * wardrobe, detail, category, tag and discarded views work on the same instance. Timeline and
 * outfit view models are fetched from ViewModelProvider with the application context inside the
 * destinations that need them.
 */
package com.valrera.looklog

import android.app.Application
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.valrera.looklog.ui.screens.AddClothingScreen
import com.valrera.looklog.ui.screens.CategoryManagementScreen
import com.valrera.looklog.ui.screens.ClothingDetailScreen
import com.valrera.looklog.ui.screens.MonthViewScreen
import com.valrera.looklog.ui.screens.DiscardedClothesScreen
import com.valrera.looklog.ui.screens.LoginScreen
import com.valrera.looklog.ui.screens.MembershipCenterScreen
import com.valrera.looklog.ui.screens.MembershipScreen
import com.valrera.looklog.ui.screens.MembershipStatusScreen
import com.valrera.looklog.ui.screens.TimelineDetailScreen
import com.valrera.looklog.ui.screens.TimelineScreen
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.OutfitViewModel
import com.valrera.looklog.viewmodels.TimelineViewModel
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.util.UUID

/**
 * Holds the controller and shared view model; every destination lambda below closes over these two
 * values.
 */
class MainScreenNavGraph(
    private val navController: NavHostController,
    private val sharedViewModel: ClosetViewModel
) : (NavGraphBuilder) -> Unit {

    /**
     * Adds all routes to the builder; each route string must match what callers pass to navigate,
     * including query parameter names and the fromBatch spelling.
     */
    override fun invoke(builder: NavGraphBuilder) {
        // 时间轴页面
        builder.composable(Screen.Timeline.route) {
            TimelineScreen(navController = navController)
        }

        // 衣橱页面
        builder.composable(Screen.Wardrobe.route) {
            // The route helper is called with the controller and view model, and its result is
            // then invoked with the back-stack entry, the same pattern the other Route helpers
            // below follow.
            WardrobeRoute(navController, sharedViewModel)(it)
        }

        // 试衣间页面
        builder.composable(Screen.FittingRoom.route) {
            FittingRoomRoute(navController)(it)
        }

        // 设置页面
        builder.composable(Screen.Settings.route) {
            SettingsRoute(navController)(it)
        }

        // 添加衣物页面，使用fromBatch标记参数判断来源
        builder.composable("add_clothing?timelineImageId={timelineImageId}&fromBatch={fromBatch}") { backStackEntry ->
            val timelineImageId = backStackEntry.arguments?.getString("timelineImageId")
            // Query arguments arrive as strings; toBoolean gives true only for "true" in any
            // letter case, and a missing argument becomes null and falls back to false.
            val fromBatch = backStackEntry.arguments?.getString("fromBatch")?.toBoolean() ?: false // 获取fromBatch标记
            // A present timelineImageId is parsed with UUID.fromString, which throws on text that
            // is not a well-formed UUID; an absent one is passed on as null.
            AddClothingScreen(
                navController = navController,
                viewModel = sharedViewModel,
                timelineImageId = timelineImageId?.let { UUID.fromString(it) },
                isBatchImport = fromBatch
            )
        }

        // 定义服装详情页面路由，支持fromBatch参数
        builder.composable("clothing_detail/{itemId}?fromBatch={fromBatch}") { backStackEntry ->
            val itemId = backStackEntry.arguments?.getString("itemId")
            // Parsed the same way as on the add screen; itemId stays nullable and is passed
            // through unchanged.
            val fromBatch = backStackEntry.arguments?.getString("fromBatch")?.toBoolean() ?: false
            ClothingDetailScreen(
                itemId = itemId, 
                navController = navController, 
                viewModel = sharedViewModel,
                fromBatch = fromBatch
            )
        }

        builder.composable("category_management") {
            CategoryManagementScreen(navController = navController, viewModel = sharedViewModel)
        }

        builder.composable("month_view") {
            val context = LocalContext.current
            // Obtained from ViewModelProvider by Application rather than scoped to this back-stack
            // entry, and looked up each time the destination composes.
            val timelineViewModel: TimelineViewModel =
                ViewModelProvider.getTimelineViewModel(context.applicationContext as Application)
            MonthViewScreen(
                navController = navController,
                viewModel = timelineViewModel
            )
        }

        // The imageId path segment is passed to UUID.fromString, so navigating here needs a
        // well-formed UUID string in that segment.
        builder.composable("timeline_detail/{imageId}") { backStackEntry ->
            val imageId = backStackEntry.arguments?.getString("imageId")
            val context = LocalContext.current
            val timelineViewModel: TimelineViewModel =
                ViewModelProvider.getTimelineViewModel(context.applicationContext as Application)
            val outfitViewModel: OutfitViewModel =
                ViewModelProvider.getOutfitViewModel(context.applicationContext as Application)
            TimelineDetailScreen(
                imageId = UUID.fromString(imageId),
                navController = navController,
                timelineViewModel = timelineViewModel,
                closetViewModel = sharedViewModel, // 传递共享的ClosetViewModel
                outfitViewModel = outfitViewModel
            )
        }

        // 会员相关路由
        builder.composable("membership") {
            MembershipScreen(navController = navController)
        }
        
        builder.composable("membership_center") {
            MembershipCenterScreen(navController = navController)
        }
        
        builder.composable("discarded_clothes") {
            DiscardedClothesScreen(navController = navController, viewModel = sharedViewModel)
        }
        
        builder.composable("membership_status") {
            MembershipStatusScreen(navController = navController)
        }
        
        // 登录和账户相关路由
        builder.composable("login") {
            // LoginScreen is the only destination here that receives the composition's Context as
            // a parameter.
            LoginScreen(navController = navController, context = LocalContext.current)
        }
        
        builder.composable("register") {
            RegisterRoute(navController)(it)
        }
        
        builder.composable("account") {
            AccountRoute(navController)(it)
        }
        
        builder.composable("forgotPassword") {
            ForgotPasswordRoute(navController)(it)
        }
        
        builder.composable("display_settings") {
            DisplaySettingsRoute(navController)(it)
        }
        
        // 标签管理页面
        builder.composable("tag_management") {
            // Tag helpers take the shared view model first and the controller second, the reverse
            // of the wardrobe helper's argument order.
            TagManagementRoute(sharedViewModel, navController)(it)
        }
        
        // 标签组管理页面
        builder.composable("tag_group_management") {
            TagGroupManagementRoute(sharedViewModel, navController)(it)
        }
        
        // 备份还原页面
        builder.composable("backup_restore_screen") {
            BackupRestoreRoute(navController)(it)
        }

        // Only the controller is passed; any data this route needs is obtained inside the helper.
        builder.composable("year_summary") {
            YearSummaryRoute(navController)(it)
        }
    }
}
