/*
 * Callback version of the remove-background control: it flips the state, persists it and shows a
 * toast, the same steps as RemoveBackgroundSwitch's change handler.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class RemoveBackgroundToggle(
    private val removeBackgroundByDefault: MutableState<Boolean>,
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        // The new value is the negation of the current state, so true becomes false and repeated
        // calls alternate.
        val newValue = !removeBackgroundByDefault.value
        removeBackgroundByDefault.value = newValue
        saveRemoveBackgroundSetting(coroutineScope, context, newValue)
        Toast.makeText(
            context,
            if (newValue) "默认移除图片背景已开启" else "默认移除图片背景已关闭",
            Toast.LENGTH_SHORT
        ).show()
    }
}
