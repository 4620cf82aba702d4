/*
 * Renders a button icon as a composable function object, showing an up arrow while
 * showScrollToTopButton is true and a plus otherwise; the content description switches on the same
 * flag.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ClosetAddIcon(
    private val showScrollToTopButton: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here recomposes the icon when the flag flips.
        Icon(
            if (showScrollToTopButton.value) Icons.Default.KeyboardArrowUp else Icons.Default.Add,
            contentDescription = if (showScrollToTopButton.value) "返回顶部 (可拖动)" else "添加衣物 (可拖动)",
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }
}
