/*
 * Draws an expand/collapse chevron whose icon and accessibility label follow a visibility flag
 * that the caller owns.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BackupSectionChevronIcon(
    private val backupSectionVisible: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // Reading the state inside the composable makes the icon redraw whenever the flag flips;
        // when the section is expanded it shows the upward ExpandLess icon.
        Icon(
            imageVector = if (backupSectionVisible.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = if (backupSectionVisible.value) "收起" else "展开",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
