/*
 * Creates a fresh Compose state that holds no photo Uri yet, for use wherever a no-argument state
 * initializer is expected.
 */
package com.valrera.looklog.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TempPhotoUriInitializer : Function0<MutableState<Uri?>> {
    override operator fun invoke(): MutableState<Uri?> = mutableStateOf(null)
}
