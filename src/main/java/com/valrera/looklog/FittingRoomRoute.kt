/*
 * Renders the fitting room screen for a navigation destination. It looks up the closet and outfit
 * view models through ViewModelProvider using the process Application, then hands both to the
 * screen with the navigation controller.
 */
package com.valrera.looklog

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.screens.FittingRoomScreen
import com.valrera.looklog.viewmodels.ViewModelProvider

/**
 * 试衣间页面路由
 *
 * @param navController 导航控制器
 */
class FittingRoomRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        val context = LocalContext.current
        // The cast assumes the application context is an Application, which holds in a normal
        // Android process; lookup goes through the Application, not the back-stack entry.
        val closetViewModel = ViewModelProvider.getClosetViewModel(context.applicationContext as Application)
        val outfitViewModel = ViewModelProvider.getOutfitViewModel(context.applicationContext as Application)

        // The controller is passed by position, the view models by name.
        FittingRoomScreen(
            navController,
            closetViewModel = closetViewModel,
            outfitViewModel = outfitViewModel
        )
    }
}
