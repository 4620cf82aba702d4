/*
 * Decides what a tap on the edit image does, and ignores taps while processing is loading.
 */
package com.valrera.looklog.ui.screens

internal class ImageButtonClick(
    private val editIsLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val editOutputImage: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val editIsShowingOriginal: androidx.compose.runtime.MutableState<Boolean>,
    private val removeBackgroundByDefault: androidx.compose.runtime.MutableState<Boolean>,
    private val editInputImage: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val backgroundProcessingTrigger: androidx.compose.runtime.MutableState<Int>,
    private val showImageSourceDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (editIsLoading.value) return

        // Branch order matters. Once an output exists, taps toggle between the original and the
        // output. With the original shown, default background removal on and an input present, the
        // trigger is incremented, so each tap yields a new value. In any other case, such as
        // having no input, the image source dialog opens.
        when {
            editOutputImage.value != null -> {
                editIsShowingOriginal.value = !editIsShowingOriginal.value
            }

            editIsShowingOriginal.value && removeBackgroundByDefault.value && editInputImage.value != null -> {
                backgroundProcessingTrigger.value += 1
            }

            else -> {
                showImageSourceDialog.value = true
            }
        }
    }
}
