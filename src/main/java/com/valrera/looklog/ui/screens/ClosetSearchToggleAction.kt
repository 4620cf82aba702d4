/*
 * Wraps toggleSearchVisibility as a no-argument function object, holding the visibility flag, view
 * model and query that it passes on.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valrera.looklog.viewmodels.ClosetViewModel

private class ClosetSearchToggleAction(
    private val isSearchVisible: MutableState<Boolean>,
    private val viewModel: ClosetViewModel,
    private val searchQuery: State<String>,
) : Function0<Unit> {
  override fun invoke() {
    toggleSearchVisibility(isSearchVisible, viewModel, searchQuery)
  }
}
