/*
 * Ends a background-removal edit and clears the loading and new-image flags on every call, with or
 * without a cause.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class EditFailureHandler(
    private val context: Context,
    private val editIsLoading: MutableState<Boolean>,
    private val isNewImageSelected: MutableState<Boolean>,
    private val editIsShowingOriginal: MutableState<Boolean>,
) {
    suspend operator fun invoke(cause: Throwable?) {
        editIsLoading.value = false
        isNewImageSelected.value = false
        // A null cause stops here. An error is logged, shown in a toast with its message, and the
        // original image is shown again.
        cause?.let {
            Log.e("ClothingDetailScreen", "BG removal failed", it)
            Toast.makeText(context, "背景移除失败: ${it.message}", Toast.LENGTH_SHORT).show()
            editIsShowingOriginal.value = true
        }
    }
}
