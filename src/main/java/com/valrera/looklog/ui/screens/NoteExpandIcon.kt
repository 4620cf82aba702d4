/*
 * Picks an up arrow while the note is expanded and a down arrow while it is collapsed, with a
 * matching spoken description. It only reads the shared flag, which the expand and toggle actions
 * change.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// 折叠展开图标
@Composable
internal fun NoteExpandIcon(
    isNoteExpanded: MutableState<Boolean>
) {
    Icon(
        imageVector = if (isNoteExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
        contentDescription = if (isNoteExpanded.value) "收起备注" else "展开备注",
        modifier = Modifier
    )
}
