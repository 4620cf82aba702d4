/*
 * Draws a back-arrow icon button that, when tapped, pops the current destination off the given
 * NavController's back stack.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun BackNavigationButton(navController: NavController) {
    // The Boolean result of popBackStack is ignored, so a tap with nothing to pop simply does
    // nothing.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }
}
