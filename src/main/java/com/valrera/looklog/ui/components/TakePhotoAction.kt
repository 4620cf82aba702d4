/*
 * Closes the add-source dialog, then starts the camera through launchCamera with tempPhotoUri if
 * the camera permission is already granted. Otherwise it asks for that permission.
 */
package com.valrera.looklog.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class TakePhotoAction(
    private val context: Context,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showAddSourceDialog: MutableState<Boolean>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val tempPhotoUri: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        showAddSourceDialog.value = false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            launchCamera(context, takePictureLauncher, tempPhotoUri)
        } else {
            // Only the permission request is launched here. Its Boolean result goes to
            // requestPermissionLauncher's callback, so this class does not start the camera after
            // a grant.
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
