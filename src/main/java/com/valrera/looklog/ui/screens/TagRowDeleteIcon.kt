/*
 * Draws the 18 dp delete icon for a tag row in the theme's error color, faded to half alpha while
 * the row is being dragged.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 拖动排序标签行：删除图标。 */
internal class TagRowDeleteIcon(
    private val isDragging: Boolean
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "删除",
            modifier = Modifier.size(18.dp),
            tint = if (isDragging) MaterialTheme.colorScheme.error.copy(alpha = 0.5f) else MaterialTheme.colorScheme.error
        )
    }
}
