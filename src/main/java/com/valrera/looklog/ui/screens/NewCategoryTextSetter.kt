/*
 * Stores each new value as the category text state, replacing whatever was there before.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class NewCategoryTextSetter(
    private val newCategoryText: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        newCategoryText.value = value
    }
}
