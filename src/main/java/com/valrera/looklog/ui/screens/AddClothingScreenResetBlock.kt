/*
 * Acts as a suspending block that takes a bitmap FlowCollector and writes three Compose states: it
 * turns loading on, switches the original-image toggle off and clears any previous output image.
 */
package com.valrera.looklog.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

// Resets the processing state before the image flow starts emitting.
internal class AddClothingScreenResetBlock(
 private val isLoading: MutableState<Boolean>,
 private val isShowingOriginal: MutableState<Boolean>,
 private val outputImage: MutableState<Bitmap?>
) : suspend (FlowCollector<Bitmap>) -> Unit {
    override suspend fun invoke(flowCollector: FlowCollector<Bitmap>) {
        // These writes go to Compose states, so any composable reading them recomposes with the
        // new values.
        isLoading.value = true
        isShowingOriginal.value = false
        // Setting the image to null means readers of outputImage see no result until a new bitmap
        // is assigned.
        outputImage.value = null
    }
}
