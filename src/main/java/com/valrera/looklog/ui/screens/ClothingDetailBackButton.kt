/*
 * Renders an icon button showing BackIcon whose click pops the top destination off the given
 * NavController's back stack.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun ClothingDetailBackButton(navController: NavController) {
    IconButton(
        onClick = {
            navController.popBackStack()
        }
    ) {
        BackIcon()
    }
}
