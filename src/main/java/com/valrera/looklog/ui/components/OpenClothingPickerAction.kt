/*
 * Closes the add-source dialog, then opens the clothing picker only when allClothingItems has
 * entries.
 */
package com.valrera.looklog.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.ClothingItem

internal class OpenClothingPickerAction(
    private val allClothingItems: List<ClothingItem>,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val showAddSourceDialog: MutableState<Boolean>,
    private val showClothingPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddSourceDialog.value = false
        // With an empty wardrobe list, a short toast is shown and onDismiss ends the flow, so the
        // picker never opens with nothing to choose.
        if (allClothingItems.isEmpty()) {
            Toast.makeText(context, "您的衣橱还没有衣物，请先添加衣物", Toast.LENGTH_SHORT).show()
            onDismiss()
        } else {
            showClothingPicker.value = true
        }
    }
}
