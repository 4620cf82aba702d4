/*
 * Draws the bar shown for a selection: a count of selectedIds on the left and three 40dp square
 * buttons on the right for batch tag, batch category and batch delete. Each button's click handler
 * is a remembered object built from the MutableState flags passed in. The bar keeps no state of
 * its own and only hands those flags to the handlers. Only the delete button takes its colors from
 * the theme's error color. The other two use fixed grey or white tones chosen by isDarkTheme.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.UUID

internal class SelectionBarRowContent(
    private val selectedIds: SnapshotStateList<UUID>,
    private val isDarkTheme: Boolean,
    private val tempSelectedTags: MutableState<Set<UUID>>,
    private val showBatchTagDialog: MutableState<Boolean>,
    private val showBatchCategoryDialog: MutableState<Boolean>,
    private val showConfirmBatchDelete: MutableState<Boolean>,
) {
    /**
     * Reads selectedIds.size during composition, so adding or removing ids in the
     * SnapshotStateList recomposes the count text; three ids show 3.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "已选 ${selectedIds.size} 件",
                style = MaterialTheme.typography.bodyMedium
            )
            // Inner Row spaces the buttons 10dp apart, while the outer SpaceBetween pushes this
            // group to the right edge.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // remember keyed on both state objects keeps one handler instance across
                // recompositions and builds a new one only when a different MutableState is passed
                // in.
                Surface(
                    onClick = remember(tempSelectedTags, showBatchTagDialog) {
                        OpenBatchTagDialog(tempSelectedTags, showBatchTagDialog)
                    },
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (isDarkTheme) Color(0xFF333333) else Color(0xFFEEEEEE),
                    contentColor = if (isDarkTheme) Color.White else Color.Black
                ) { batchTagIconContent() }
                // Same caching as the tag button, but keyed only on the category flag, since that
                // handler takes just that one.
                Surface(
                    onClick = remember(showBatchCategoryDialog) {
                        OpenBatchCategoryDialog(showBatchCategoryDialog)
                    },
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (isDarkTheme) Color(0xFF333333) else Color(0xFFEEEEEE),
                    contentColor = if (isDarkTheme) Color.White else Color.Black
                ) { batchCategoryIconContent() }
                // Read once here so the delete button's background (error at 10% alpha) and its
                // content share the same theme color.
                val errorColor = MaterialTheme.colorScheme.error
                Surface(
                    onClick = remember(showConfirmBatchDelete) {
                        OpenConfirmBatchDelete(showConfirmBatchDelete)
                    },
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = errorColor.copy(alpha = 0.1f),
                    contentColor = errorColor
                ) { batchDeleteIconContent() }
            }
        }
    }
}
