package com.valrera.looklog.ui.screens

/**
 * One shared instance for a required () -> Unit callback that does nothing.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {
        // Intentionally empty.
    }
}
