/*
 * Saves the sort choice as two string entries, one for the criteria and one for the order.
 */
package com.valrera.looklog.ui.screens

import androidx.datastore.preferences.core.MutablePreferences
import com.valrera.looklog.model.SortCriteria
import com.valrera.looklog.model.SortOrder

/**
 * Enum names are what is stored, so renaming a constant changes the saved values.
 */
suspend fun MutablePreferences.saveSortOption(criteria: SortCriteria, order: SortOrder) {
    set(SORT_CRITERIA_KEY, criteria.name)
    set(SORT_ORDER_KEY, order.name)
}
