/*
 * Returns the lazy list's current first visible item index each time it is invoked.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal class ListFirstVisibleItemIndex(
    private val listState: LazyListState,
) : Function0<Int> {
    override fun invoke(): Int = listState.firstVisibleItemIndex
}
