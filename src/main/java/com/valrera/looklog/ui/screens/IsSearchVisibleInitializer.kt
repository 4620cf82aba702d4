/*
 * Creates a new Compose state for search visibility on each invocation, starting hidden with
 * false.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object IsSearchVisibleInitializer : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
