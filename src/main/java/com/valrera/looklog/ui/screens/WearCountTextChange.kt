/*
 * Keeps only the digits from typed input and stores them as text, then parses that text into the
 * count.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 穿着次数输入处理
 */
internal class WearCountTextChange(
    private val wearCountText: MutableState<String>,
    private val wearCount: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        val filtered = newValue.filter(Char::isDigit)
        wearCountText.value = filtered
        // "3a5" gives 35. Empty or too-large input becomes 0.
        wearCount.value = filtered.toIntOrNull() ?: 0
    }
}
