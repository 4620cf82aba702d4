/*
 * Renders a group name as a bold titleMedium heading inside a lazy list item, padded 8 dp
 * vertically.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.GroupNameHeader(groupName: String) {
    // Uses the same styling and padding as CategoryNameHeader, so group and category headings look
    // alike.
    Text(
        text = groupName,
        modifier = Modifier.padding(vertical = 8.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}
