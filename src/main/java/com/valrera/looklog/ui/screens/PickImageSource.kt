/*
 * Closes the image-source dialog, then asks the system for an app that can pick an image.
 */
package com.valrera.looklog.ui.screens

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

class PickImageSource(private val pickMedia: ManagedActivityResultLauncher<Intent, ActivityResult>, private val showImageSourceDialog: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showImageSourceDialog.value = false
    val intent = Intent(Intent.ACTION_PICK).apply {
      type = "image/*"
    }
    // The chooser lets the user pick the source app each time instead of a remembered default.
    val chooserIntent = Intent.createChooser(intent, "请选择图片来源应用")
    pickMedia.launch(chooserIntent)
  }
}
