/*
 * Composable back button that draws an arrow icon inside an IconButton whose click handler is a
 * PopBackStackAction bound to the given NavController.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/** 显示设置页顶栏的返回按钮，点击后返回上一页。 */
class NavBackIcon(
    private val navController: NavController,
) {
    @Composable
    operator fun invoke() {
        // A new action object is built on each recomposition.
        IconButton(onClick = PopBackStackAction(navController)) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}
