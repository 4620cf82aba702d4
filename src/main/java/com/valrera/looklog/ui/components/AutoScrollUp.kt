/*
 * Scrolls 20 pixels back toward the list's start on each call.
 */
package com.valrera.looklog.ui.components

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

suspend fun autoScrollUp(listState: LazyListState) {
    listState.scrollBy(-20f) // 向上滚动的速度
}
