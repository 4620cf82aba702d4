/*
 * Ignores the drag start position and only signals that an interaction has begun.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.ui.geometry.Offset

internal class OnDragStartedHandler(
    private val onInteractionStarted: () -> Unit
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        onInteractionStarted()
    }
}
