/*
 * Top-bar back button that calls onNavigateBack when tapped. Its content description is what
 * accessibility services read aloud.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class TagManagementScreenNavIcon(
    private val onNavigateBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onNavigateBack) {
            // The AutoMirrored icon flips direction in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回"
            )
        }
    }
}
