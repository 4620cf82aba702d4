/*
 * Wraps a Boolean collector so a Preferences flow can be collected into it, passing on only the
 * category flag.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowCategoryCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is sent as false, and each snapshot is forwarded even when the flag is
        // unchanged.
        collector.emit(value[SHOW_CATEGORY_KEY] ?: false)
    }
}
