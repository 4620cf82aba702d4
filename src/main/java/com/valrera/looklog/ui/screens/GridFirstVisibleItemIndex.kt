/*
 * Returns the grid's current first visible item index each time it is invoked.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class GridFirstVisibleItemIndex(
    private val gridState: LazyGridState,
) : Function0<Int> {
    override fun invoke(): Int = gridState.firstVisibleItemIndex
}
