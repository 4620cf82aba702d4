/*
 * Stores each edited price string into the shared editPrice state as typed, without any
 * validation.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 编辑模式价格变化处理
 */
internal class EditPriceChangeHandler(
    private val editPrice: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        editPrice.value = value
    }
}
