/*
 * Fills a save button's row: an 18 dp spinner while isSavingNote is true, otherwise the label
 * text.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 保存按钮加载
@Composable
internal fun RowScope.DoneButtonContent(
    isSavingNote: MutableState<Boolean>
) {
    // Reading the state here makes this composable recompose each time the saving flag changes.
    if (isSavingNote.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text("完成")
    }
}
