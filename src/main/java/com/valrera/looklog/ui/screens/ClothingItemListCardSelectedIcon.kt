/*
 * Draws a card's selection marker: a 14dp white check when selected, otherwise a 24dp circle
 * drawable tinted by the theme.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Done
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.valrera.looklog.R

@Composable
internal fun ClothingItemListCardSelectedIcon(isSelected: kotlin.Boolean) {
    // The early return means each call draws exactly one icon.
    if (isSelected) {
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Filled.Done, contentDescription = "已选择", modifier = androidx.compose.ui.Modifier.size(14.dp), tint = androidx.compose.ui.graphics.Color.White)
        return
    }
    // In the unselected case the circle comes from a drawable resource rather than a vector and
    // takes the theme's onSurface tint.
    androidx.compose.material3.Icon(painter = androidx.compose.ui.res.painterResource(id = R.drawable.circle_24dp), contentDescription = "选择此衣物", modifier = androidx.compose.ui.Modifier.size(24.dp), tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurface)
}
