/*
 * Supplies the membership screen's back arrow. The held NavController is captured in the click
 * lambda, so tapping the arrow pops the current back stack entry.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class MembershipScreenBackButton(private val navController: NavController) {
    @Composable
    fun Content() {
        IconButton(onClick = { navController.popBackStack() }) {
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回"
            )
        }
    }
}
