/*
 * Writes each size it receives into the shared MutableState so readers observe the latest scaffold
 * content size.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class ScaffoldSizeCallback(
    private val scaffoldContentSize: MutableState<IntSize>,
) : (IntSize) -> Unit {
    override fun invoke(it: IntSize) {
        scaffoldContentSize.value = it
    }
}
