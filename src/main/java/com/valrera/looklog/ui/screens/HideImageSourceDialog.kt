/*
 * Closes the image-source dialog by setting its shared visibility state to false.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

class HideImageSourceDialog(private val showImageSourceDialog: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
        showImageSourceDialog.value = false
    }
}
