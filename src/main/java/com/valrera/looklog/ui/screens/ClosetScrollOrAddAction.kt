/*
 * Handles a tap on that button: while showScrollToTopButton is true it animates the visible list
 * or grid back to item 0, otherwise it requests adding clothing under the current category filter.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClosetScrollOrAddAction(
    private val scope: CoroutineScope,
    private val onAddClothing: (String) -> Unit,
    private val showScrollToTopButton: MutableState<Boolean>,
    private val listState: LazyListState,
    private val gridState: LazyGridState,
    private val isListMode: MutableState<Boolean>,
    private val currentCategoryFilter: State<String?>
) : () -> Unit {
    override fun invoke() {
        if (showScrollToTopButton.value) {
            // The scroll suspends, so it runs in a coroutine.
            scope.launch {
                if (isListMode.value) listState.animateScrollToItem(0) else gridState.animateScrollToItem(
                    0
                )
            }
        } else {
            // A null filter falls back to a fixed default category name.
            val categoryForAdd = currentCategoryFilter.value ?: "未分类"
            onAddClothing(categoryForAdd)
        }
    }
}
