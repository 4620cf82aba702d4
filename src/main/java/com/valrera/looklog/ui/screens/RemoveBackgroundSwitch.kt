/*
 * Compose switch bound to the remove-background-by-default state: a change updates the in-memory
 * state, persists it through saveRemoveBackgroundSetting with the given scope, and shows a short
 * toast.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RemoveBackgroundSwitch(
    removeBackgroundByDefault: MutableState<Boolean>,
    context: Context,
    coroutineScope: CoroutineScope
) {
    Switch(
        checked = removeBackgroundByDefault.value,
        onCheckedChange = { newValue ->
            removeBackgroundByDefault.value = newValue
            saveRemoveBackgroundSetting(coroutineScope, context, newValue)
            Toast.makeText(
                context,
                if (newValue) "默认移除图片背景已开启" else "默认移除图片背景已关闭",
                Toast.LENGTH_SHORT
            ).show()
        }
    )
}
