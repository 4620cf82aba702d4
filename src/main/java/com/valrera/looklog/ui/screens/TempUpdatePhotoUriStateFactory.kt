/*
 * Builds a new Compose state holding a nullable Uri that starts as null.
 */
package com.valrera.looklog.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val TempUpdatePhotoUriStateFactory: () -> MutableState<Uri?> = {
    mutableStateOf(null as Uri?)
}
