/*
 * A composable pass-through that renders the given content slot and adds nothing.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.Composable

@Composable
internal fun CompactIconButtonContent(content: @Composable () -> kotlin.Unit) {
    content()
}
