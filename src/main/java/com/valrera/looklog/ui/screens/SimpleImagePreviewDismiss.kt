/*
 * A callback object that forwards each call to the wrapped dismiss handler.
 */
package com.valrera.looklog.ui.screens

internal class SimpleImagePreviewDismiss(
    private val onDismiss: kotlin.Function0<kotlin.Unit>,
) : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
        onDismiss()
    }
}
