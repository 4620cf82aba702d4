/*
 * Draws a back-arrow icon button that, when tapped, navigates to the settings route.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class MembershipStatusIconContent(private val navController: NavController) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = {
                navController.navigate("settings") {
                    // Popping up to settings inclusively removes any existing settings entry and
                    // the screens above it, so the stack keeps one settings destination.
                    popUpTo("settings") { inclusive = true }
                }
            }
        ) {
            // With a null content description, screen readers get no label for this button.
            Icon(Icons.Default.ArrowBack, contentDescription = null)
        }
    }
}
