/*
 * Handles the camera choice. With camera permission granted, it closes the image-source dialog and
 * starts capture through launchCamera. Otherwise it closes the dialog and asks for the permission
 * instead.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.valrera.looklog.ui.components.launchCamera

class TakePhotoOrRequestCameraPermission(private val context: Context, private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, private val showImageSourceDialog: MutableState<Boolean>, private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>, private val tempPhotoUri: MutableState<Uri?>) : () -> Unit {
  override fun invoke() {
    // The string is the same permission that Manifest.permission.CAMERA names in the request
    // below.
    if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
      showImageSourceDialog.value = false
      launchCamera(context, takePictureLauncher, tempPhotoUri)
    } else {
      showImageSourceDialog.value = false
      requestPermissionLauncher.launch(android.Manifest.permission.CAMERA)
    }
  }
}
