/*
 * Marks one canvas item as selected by storing its id in the given MutableState each time it is
 * invoked.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import java.util.UUID

internal class ItemSelectHandler(
    private val item: CanvasItem,
    private val selectedItemId: MutableState<UUID?>
) : Function0<Unit> {

    /**
     * Selects this item, replacing any previous selection.
     */
    override operator fun invoke() {
        selectedItemId.value = item.id
    }
}
