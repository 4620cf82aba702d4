/*
 * Closes the add-source dialog, then opens the outfit picker only when savedOutfits has entries.
 */
package com.valrera.looklog.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valrera.looklog.model.OutfitCard

internal class OpenOutfitPickerAction(
    private val savedOutfits: List<OutfitCard>,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val showAddSourceDialog: MutableState<Boolean>,
    private val showOutfitPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddSourceDialog.value = false
        // With no saved outfits, a short toast is shown and onDismiss ends the flow, so the picker
        // never opens empty.
        if (savedOutfits.isEmpty()) {
            Toast.makeText(context, "试衣间还没有搭配，请先创建搭配", Toast.LENGTH_SHORT).show()
            onDismiss()
        } else {
            showOutfitPicker.value = true
        }
    }
}
