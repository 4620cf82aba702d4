/*
 * Exposes a Preferences flow as a flow of theme-mode strings, and each collect subscribes to the
 * source again through a fresh ThemeModeCollector.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ThemeModeCollector(collector))
    }
}
