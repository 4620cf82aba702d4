/*
 * A singleton no-argument callback whose invoke does nothing.
 */
package com.valrera.looklog.ui.screens

internal object SimpleImagePreviewNoop : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
    }
}
