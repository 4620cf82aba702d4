/*
 * Click handler that starts the export launcher, passing a fixed zip file name as its input.
 */
package com.valrera.looklog.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ExportBackupAction(
    private val exportBackupLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        exportBackupLauncher.launch("looklog_backup.zip")
    }
}
