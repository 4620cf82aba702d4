/*
 * Writes each new text value straight into the shared category-name state, replacing the previous
 * value.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

private class NewCategoryNameChangeAction(
    private val newCategoryName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newCategoryName.value = it
    }
}
