/*
 * Wraps a dismiss callback so invoking this object simply calls it.
 */
package com.valrera.looklog.ui.screens

internal class DismissFullscreenImageDialog(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
