/*
 * Receives list first-visible-index values and shows the scroll-to-top button once the list has
 * scrolled past its second item.
 */
package com.valrera.looklog.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ListScrollCollector(
    private val isListMode: MutableState<Boolean>,
    private val showScrollToTopButton: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(firstVisibleItemIndex: Int) {
        // Values arriving while list mode is off are ignored and leave the button state as it is.
        if (isListMode.value) {
            Log.d("ClosetScreen", "List mode - firstVisibleItemIndex: $firstVisibleItemIndex")
            // Example: index 1 hides the button, while index 2 shows it.
            showScrollToTopButton.value = firstVisibleItemIndex > 1
            Log.d("ClosetScreen", "List showScrollToTopButton: ${showScrollToTopButton.value}")
        }
    }
}
