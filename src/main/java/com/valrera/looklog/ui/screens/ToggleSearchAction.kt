/*
 * Wraps toggleSearchVisibility as a no-argument callback by capturing the visibility flag, the
 * ClosetViewModel and the search query state.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valrera.looklog.viewmodels.ClosetViewModel

internal class ToggleSearchAction(
    private val isSearchVisible: MutableState<Boolean>,
    private val viewModel: ClosetViewModel,
    private val searchQuery: State<String>,
) : () -> Unit {
    override fun invoke() {
        toggleSearchVisibility(isSearchVisible, viewModel, searchQuery)
    }
}
