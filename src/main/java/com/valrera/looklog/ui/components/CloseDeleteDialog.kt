/*
 * Hides the delete dialog by clearing its visibility flag.
 */
package com.valrera.looklog.ui.components

import androidx.compose.runtime.MutableState

fun closeDeleteDialog(showDeleteDialog: MutableState<Boolean>) {
    showDeleteDialog.value = false
}
