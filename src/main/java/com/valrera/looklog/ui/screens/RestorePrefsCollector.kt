/*
 * Applies saved preferences to the closet view model, restoring the selected seasons, the sort
 * option and the tag filter mode in that order. It then marks restoration as done. This repeats
 * for every emitted snapshot, and the flag is set even when every key is missing.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences
import com.valrera.looklog.model.Season
import com.valrera.looklog.model.SortCriteria
import com.valrera.looklog.model.SortOrder
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.TagFilterMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class RestorePrefsCollector(
    private val viewModel: ClosetViewModel,
    private val scope: CoroutineScope,
    private val didRestorePrefs: MutableState<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing or empty seasons string leaves the current season selection untouched.
        value[SELECTED_SEASONS_KEY]
            ?.takeIf { it.isNotEmpty() }
            ?.let { savedSeasonsString ->
                runCatching {
                    // Unknown names are dropped, and if none match, an empty set is still applied.
                    savedSeasonsString.split(",").mapNotNull { name ->
                        Season.values().find { it.name == name }
                    }.toSet()
                }.onSuccess { viewModel.updateSelectedSeasons(it) }
            }

        // Unknown or missing names fall back to NONE and DESCENDING, so the sort option is
        // reapplied on every snapshot.
        val criteria = value[SORT_CRITERIA_KEY]?.let { name ->
            SortCriteria.values().find { it.name == name }
        } ?: SortCriteria.NONE
        val order = value[SORT_ORDER_KEY]?.let { name ->
            SortOrder.values().find { it.name == name }
        } ?: SortOrder.DESCENDING
        viewModel.updateSortOption(criteria, order)

        // Unlike sort, an absent or unrecognised mode leaves the current tag filter mode
        // unchanged.
        value[TAG_FILTER_MODE_KEY]
            ?.let { name ->
                TagFilterMode.values().find { it.name == name }
            }
            ?.let { viewModel.setTagFilterMode(it) }

        // Set last, after all view model updates have been issued.
        didRestorePrefs.value = true
    }
}
