/*
 * Renders the settings screen's about section as a composable lambda with three rows: contact,
 * release notes and version. The contact row only sets a dialog flag that other code reads. The
 * release-notes row opens a web page through an ACTION_VIEW intent. The version row's red dot and
 * click behaviour both follow isUpdateAvailable. Because that value is read during composition,
 * the row recomposes when the update flag changes.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

class SettingsAboutColumn(
    private val showContactDialog: MutableState<Boolean>,
    private val versionName: String,
    private val versionCode: String,
    private val isUpdateAvailable: State<Boolean>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val context: Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Setting the flag is the row's only effect here. Whatever observes showContactDialog
            // is responsible for displaying the dialog.
            SettingsItem("联系我们", icon = Icons.Default.Mail, onClick = { showContactDialog.value = true })
            SettingsItem("发布日志", icon = Icons.Default.MenuBook, onClick = {
                try {
                    val releaseNotesUrl = "https://app.example/docs/ReleaseNoteAndroid"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(releaseNotesUrl))
                    // startActivity throws when no installed app can handle the view intent. The
                    // catch turns that, or any other exception, into a short toast instead of a
                    // crash.
                    context.startActivity(intent)
                } catch (e: Exception) {
                    android.widget.Toast.makeText(context, "无法打开链接", android.widget.Toast.LENGTH_SHORT).show()
                }
            })
            // The subtitle joins both version strings. For example, versionName 1.4 and
            // versionCode 14 give "v1.4 (14)".
            SettingsItem(
                "版本信息",
                "v$versionName ($versionCode)",
                onClick = {
                    // The version item only opens the update dialog when an update exists
                    if (isUpdateAvailable.value) {
                        showUpdateDialog.value = true
                    }
                },
                showArrow = true,
                icon = Icons.Default.Info,
                hasRedDot = isUpdateAvailable.value
            )
        }
    }
}
