package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 关闭“命名灵感图”弹窗的操作。
 */
internal class DismissInspirationNamingAction(
    private val showInspirationNaming: MutableState<Boolean>
) : () -> Unit {
    /**
     * Hides the inspiration naming dialog by clearing its shared flag, leaving the other naming
     * state unchanged.
     */
    override fun invoke() {
        showInspirationNaming.value = false
    }
}
