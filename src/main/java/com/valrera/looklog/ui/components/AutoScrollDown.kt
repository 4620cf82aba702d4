/*
 * Scrolls the list 20 pixels toward its end on each call, suspending until applied.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

suspend fun autoScrollDown(listState: LazyListState) {
    listState.scrollBy(20f) // 向下滚动的速度
}
