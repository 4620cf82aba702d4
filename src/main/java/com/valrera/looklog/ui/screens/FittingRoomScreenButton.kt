/*
 * Draws a Cancel text button that writes to four state holders owned by the caller, so any
 * composables reading them recompose.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

// Closes the inspiration naming dialog and clears its pending state
@Composable
internal fun FittingRoomScreenButton(showInspirationNaming: MutableState<Boolean>, inspirationBitmaps: MutableState<List<ImageBitmap>>, inspirationName: MutableState<String>, inspirationCategory: MutableState<String>) {
    // The click sets all four holders at once: the flag becomes false, the bitmap list is emptied,
    // and name and category are reset, so the cancelled entry's values are no longer held.
    TextButton(onClick = { showInspirationNaming.value = false
        inspirationBitmaps.value = emptyList()
        inspirationName.value = ""
        inspirationCategory.value = "" }) { Text("Cancel") }
}
