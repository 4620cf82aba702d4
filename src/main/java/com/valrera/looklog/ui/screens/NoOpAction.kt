package com.valrera.looklog.ui.screens

/**
 * Shared stateless handler for slots that need a callback but no effect.
 */
internal object NoOpAction : Function0<Unit> {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
