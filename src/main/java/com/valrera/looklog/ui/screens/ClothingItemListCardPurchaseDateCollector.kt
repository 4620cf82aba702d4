package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ClothingItemListCardPurchaseDateCollector<T>(
    private val collector: FlowCollector<Any?>,
) : FlowCollector<Any?> {

    /**
     * Emits whether the purchase date is shown, defaulting to false when the preference is unset.
     */
    override suspend fun emit(value: Any?) {
        // Same cast rule as the note flag; an unset key hides the date, as the settings switch shows.
        val preferences = value as Preferences
        collector.emit(preferences[SHOW_PURCHASE_DATE_KEY] ?: false)
    }
}
