/*
 * Stores the latest typed category name in the shared state.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableState

fun updateNewCategoryName(newValue: String, newCategoryName: MutableState<String>) {
    newCategoryName.value = newValue
}
