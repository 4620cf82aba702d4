/*
 * Click handler that starts the import launcher, passing a one-element array that holds the zip
 * MIME type.
 */
package com.valrera.looklog.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ImportBackupAction(
    private val importBackupLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) : () -> Unit {
    override fun invoke() {
        importBackupLauncher.launch(arrayOf("application/zip"))
    }
}
