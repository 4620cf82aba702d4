/*
 * Function object that resets the shared pending-deletion group state to null whenever it is
 * invoked.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagGroupEntity

internal class ClearGroupToDelete(
    private val groupToDelete: MutableState<TagGroupEntity?>
) : () -> Unit {
    override fun invoke() {
        groupToDelete.value = null
    }
}
