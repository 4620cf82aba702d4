/*
 * Writes each emitted bitmap, including null, into the edit output state, so the latest emission
 * replaces whatever was shown.
 */
package com.valrera.looklog.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class EditOutputCollector(
    private val editOutputImage: MutableState<Bitmap?>,
) : FlowCollector<Bitmap?> {
    override suspend fun emit(value: Bitmap?) {
        editOutputImage.value = value
    }
}
