/*
 * Renders a category name as a bold title inside a lazy list item, with 8 dp of space above and
 * below it.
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
fun LazyItemScope.CategoryNameHeader(cat: String) {
    // The explicit Bold weight overrides whatever weight titleMedium defines.
    Text(
        text = cat,
        modifier = Modifier.padding(vertical = 8.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}
