/*
 * Hides the clothing picker by clearing its shared flag, and leaves any pre-selected items in
 * place.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 关闭衣橱选择器的操作（不清空预选）。
 */
internal class CloseClothingPickerAction(
    private val showClothingPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClothingPicker.value = false
    }
}
