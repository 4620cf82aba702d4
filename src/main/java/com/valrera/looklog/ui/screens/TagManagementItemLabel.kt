/*
 * Draws a small scope badge for a tag. The badge uses the primary color for GLOBAL tags and the
 * secondary color for every other scope.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagScope

internal class TagManagementItemLabel(private val tag: TagEntity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Any scope other than GLOBAL gets the second label. The same test picks the color below,
        // so label and color always match.
        val label = if (tag.scope == TagScope.GLOBAL) "通用" else "专属"
        val labelSmall = MaterialTheme.typography.labelSmall
        val color = if (tag.scope == TagScope.GLOBAL) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.secondary
        }

        // The padding gives the short label some space inside its row.
        Text(
            text = label,
            style = labelSmall,
            color = color,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
