/*
 * Text-change callback for the new-category field: it writes each edit into the shared state that
 * the confirm action later reads.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

internal class NewCategoryTextChange(
    private val newCategoryText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
                                    newCategoryText.value = it
    }
}
