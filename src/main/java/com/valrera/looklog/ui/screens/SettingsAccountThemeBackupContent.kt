/*
 * Renders the settings list as a callable composable: an account row, a theme row, and a
 * collapsible backup section with export, import and a weekly auto-backup switch. All UI state
 * lives in MutableState holders passed in by the caller. Reading their values here makes this
 * content recompose when they change, and writing them (theme sheet flag, section toggle, switch
 * state) is seen by the caller too. Export and import only launch activity-result contracts, so
 * their results arrive in the caller's launcher callbacks. The auto-backup switch persists its
 * flag through AutoBackupScheduler, then schedules or cancels background work on the IO dispatcher
 * of the supplied scope.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.ModeNight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrera.looklog.ui.theme.ThemeManager
import com.valrera.looklog.ui.theme.ThemeMode
import com.valrera.looklog.viewmodels.AccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own. Every constructor argument comes from the caller, so the MutableState
 * instances must survive recomposition on the caller's side, or the toggles made here would reset.
 */
internal class SettingsAccountThemeBackupContent(
    private val accountViewModel: AccountViewModel,
    private val showThemeSheet: MutableState<Boolean>,
    private val showBackupSection: MutableState<Boolean>,
    private val navController: NavController,
    private val isBackupLoading: MutableState<Boolean>,
    private val exportBackupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val importBackupLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val hasAutoBackupUri: MutableState<Boolean>,
    private val autoBackupEnabled: MutableState<Boolean>,
    private val autoBackupFileLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * lambda().
     */
    @Composable
    operator fun invoke() {
        Column {
            // 账号
            SettingsItem(
                title = "账号",
                subtitle = if (accountViewModel.currentUser.value != null) accountViewModel.currentUser.value?.email?.let { if (it.isNotBlank()) it else "已登录" } ?: "已登录" else "未登录",
                icon = Icons.Default.Person,
                onClick = {
                    when {
                        // A null current user routes to the login screen, and any signed-in user
                        // goes to the profile. The subtitle above shows the email, or the
                        // logged-in label when the email is null or blank.
                        accountViewModel.currentUser.value == null -> navController.navigate("login")
                        else -> navController.navigate("account")
                    }
                }
            )

            // 应用主题
            val theme by ThemeManager.themeMode
            // Reading themeMode through the delegate makes this row recompose when the theme
            // changes. The when has no else branch, so a new ThemeMode value would need its own
            // label here before the code compiles.
            val themeText = when (theme) {
                ThemeMode.LIGHT -> "浅色模式"
                ThemeMode.DARK -> "深色模式"
                ThemeMode.SYSTEM -> "跟随系统"
            }
            // Tapping only raises showThemeSheet. The sheet, and the actual theme change, are
            // handled wherever that flag is observed.
            SettingsItem(
                title = "应用主题",
                subtitle = themeText,
                icon = Icons.Default.ModeNight,
                onClick = { showThemeSheet.value = true }
            )

            // 数据备份与恢复
            SettingsItem(
                title = "数据备份与恢复",
                icon = Icons.Default.Save,
                onClick = { showBackupSection.value = !showBackupSection.value },
                content = {
                    Icon(
                        imageVector = if (showBackupSection.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = null
                    )
                }
            )

            // The body is composed only while the flag is true. The header's onClick flips it, and
            // the arrow icon mirrors it.
            if (showBackupSection.value) {
                // The 56dp start padding indents the sub-rows relative to the header row.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 56.dp, top = 0.dp, end = 16.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // 导出
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isBackupLoading.value) {
                                // Hands a suggested file name to the launcher. The chosen Uri, or
                                // null if the user cancels, arrives in the caller's result
                                // callback. The click is disabled while isBackupLoading is true,
                                // so no new export or import starts during a running one.
                                exportBackupLauncher.launch("LookLog_Backup.zip")
                            }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.CloudUpload,
                            contentDescription = "导出数据",
                            modifier = Modifier
                                .size(22.dp)
                                .padding(end = 8.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = "导出数据",
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }

                    // 导入
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isBackupLoading.value) {
                                // The MIME array limits the picker to zip files, matching the .zip
                                // name that export suggests.
                                importBackupLauncher.launch(arrayOf("application/zip"))
                            }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.CloudDownload,
                            contentDescription = "导入数据",
                            modifier = Modifier
                                .size(22.dp)
                                .padding(end = 8.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = "导入数据",
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }

                    // 自动备份开关
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // weight(1f) gives the text column all leftover width, which keeps the
                        // switch pinned to the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "自动备份（每周一次）",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium
                            )
                            // The hint depends only on whether a save location has already been
                            // stored.
                            Text(
                                text = if (hasAutoBackupUri.value) "在所选的位置自动保存备份文件" else "需要先选择一个备份文件保存位置",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Turning the switch on with no stored location takes the first branch. It
                        // persists the flag and asks the user for a file. Every other case (off,
                        // or on with a location) persists the combined state and lets the IO job
                        // decide whether to schedule or cancel.
                        Switch(
                            checked = autoBackupEnabled.value,
                            onCheckedChange = { enabled ->
                                autoBackupEnabled.value = enabled
                                if (enabled && !hasAutoBackupUri.value) {
                                    // 自动创建带时间戳的默认文件名并提示选择保存位置
                                    val sdf = java.text.SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", java.util.Locale.getDefault())
                                    // Second-precision timestamp, giving a name shaped like
                                    // LookLog_ImportAutoBackup_<year>_<month>_<day>_<hour>_<minute>_<second>.zip.
                                    val defaultName = "LookLog_ImportAutoBackup_${sdf.format(java.util.Date())}.zip"
                                    // If persisting or launching throws, the visible switch and the
                                    // stored flag are set back to off.
                                    try {
                                        // 先启用开关（持久化），真正保存 URI 需要用户通过 SAF 选择
                                        AutoBackupScheduler.setAutoBackupEnabled(context, true)
                                        // The picker result arrives later, in the caller's
                                        // callback. So hasAutoBackupUri is still false here, and
                                        // the scheduling below starts before any location is
                                        // known.
                                        autoBackupFileLauncher.launch(defaultName)
                                        // 启动调度器以确保后台任务可见
                                        coroutineScope.launch(Dispatchers.IO) { AutoBackupScheduler.scheduleAutoBackup(context) }
                                    } catch (_: Exception) {
                                        autoBackupEnabled.value = false
                                        runCatching { AutoBackupScheduler.setAutoBackupEnabled(context, false) }
                                    }
                                } else {
                                    // 关闭或已有 URI 时，按当前状态调度或取消
                                    AutoBackupScheduler.setAutoBackupEnabled(context, enabled && hasAutoBackupUri.value)
                                    // The persisted flag is true only when the switch is turned on
                                    // with a location already chosen; turning it off always stores
                                    // false. The job then re-reads the persisted state instead of
                                    // relying on the local MutableState values.
                                    coroutineScope.launch(Dispatchers.IO) {
                                        withContext(Dispatchers.IO) {
                                            // Work is scheduled only when both the persisted flag
                                            // and a stored URI string are present. For example,
                                            // enabled with a null URI string falls through to
                                            // cancel.
                                            if (AutoBackupScheduler.isAutoBackupEnabled(context) && AutoBackupScheduler.getAutoBackupUriString(context) != null) {
                                                AutoBackupScheduler.scheduleAutoBackup(context)
                                            } else {
                                                AutoBackupScheduler.cancelAutoBackup(context)
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }

                    // 小进度区域
                    if (isBackupLoading.value) {
                        // Shown only while isBackupLoading is true. This class reads that flag but
                        // never sets it.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A small 16dp spinner with a 2dp stroke keeps the progress row about
                            // the height of a line of body text.
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "正在处理，请稍候...",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }

            // Closes the settings block below the backup section, whether it is expanded or
            // collapsed.
            Divider(color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f))
        }
    }
}
