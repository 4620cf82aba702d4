/*
 * Closes the add-source dialog and starts an image pick through pickMedia, whose registered
 * callback receives the result.
 */
package com.valrera.looklog.ui.components

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class PickImageSourceAction(
    private val pickMedia: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val showAddSourceDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddSourceDialog.value = false
        val intent = Intent(Intent.ACTION_PICK).apply { type = "image/*" }
        // Wrapping the pick intent in a chooser makes the system ask each time which app should
        // supply the image.
        val chooser = Intent.createChooser(intent, "请选择图片来源应用")
        pickMedia.launch(chooser)
    }
}
