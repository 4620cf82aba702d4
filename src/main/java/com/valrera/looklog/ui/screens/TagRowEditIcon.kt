/*
 * Draws the 18 dp edit icon for a tag row in the theme's primary color, faded to half alpha while
 * the row is being dragged, with the same size and fading as the delete icon.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TagRowEditIcon(
    private val isDragging: Boolean
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "编辑",
            modifier = Modifier.size(18.dp),
            tint = if (isDragging) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f) else MaterialTheme.colorScheme.primary
        )
    }
}
