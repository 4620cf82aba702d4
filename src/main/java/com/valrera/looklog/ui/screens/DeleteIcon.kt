/*
 * Draws an 18 dp delete icon in the theme's error color, dimmed to half alpha while the given drag
 * flag is true.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun DeleteIcon(isDragging: MutableState<Boolean>) {
    // The drag flag is read during composition, so the tint updates whenever that state changes.
    Icon(
        Icons.Default.Delete,
        contentDescription = "删除",
        modifier = Modifier.size(18.dp),
        tint = if (isDragging.value) MaterialTheme.colorScheme.error.copy(alpha = 0.5f) else MaterialTheme.colorScheme.error
    )
}
