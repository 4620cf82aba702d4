/*
 * Tap callback that sets the shared selected item id to null, deselecting the current item
 * wherever the tap lands.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.util.UUID

internal class ClearSelectionOnTap(
    private val selectedItemId: MutableState<UUID?>
) : Function1<Offset, Unit> {

    override operator fun invoke(it: Offset) {
        selectedItemId.value = null
    }
}
