/*
 * Builds the settings screen: one composable gathers view models, local flags and three document
 * launchers, then hands them to the section builders SettingsAccountThemeBackupContent,
 * SettingsColumnContent and SettingsAboutColumn. Those flags are MutableState objects created here
 * and passed down, so a section can set one such as showThemeSheet and this screen shows the theme
 * sheet, contact dialog or import confirmation on the next recomposition. Two preferences from
 * context.dataStore are collected in a LaunchedEffect and copied into the auto-backup and
 * background-removal flags. Export, import and auto-backup file selection use system document
 * pickers, and their results start coroutines in the screen's scope.
 */
package com.valrera.looklog.ui.screens

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrera.looklog.ui.theme.ThemeManager
import com.valrera.looklog.ui.theme.ThemeMode
import com.valrera.looklog.viewmodels.ViewModelProvider
import kotlinx.coroutines.launch

/**
 * One settings row: an icon, the title with an optional red dot, the subtitle, and on the right the trailing
 * content, else content, else an arrow when showArrow is set. icon and imageVector are the same thing under the
 * two names the callers use.
 */
@Composable
fun SettingsItem(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    imageVector: ImageVector? = null,
    onClick: () -> Unit,
    showArrow: Boolean = false,
    hasRedDot: Boolean = false,
    trailingContent: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null
) {
    // The whole row is the click target, padding included, because clickable comes before padding
    // in the modifier chain.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        (icon ?: imageVector)?.let {
            // When both icon and imageVector are passed, icon wins; the spacer is added only with
            // an icon, so without one the text starts at the row's padding edge.
            Icon(it, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(16.dp))
        }
        // weight(1f) gives the text column all the width left after the icon and the trailing
        // slot, so a long title or subtitle wraps instead of pushing the trailing element off
        // screen.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                // The dot is an 8dp red circle placed 6dp after the title, drawn only when
                // hasRedDot is true.
                if (hasRedDot) Box(Modifier.padding(start = 6.dp).size(8.dp).background(Color.Red, CircleShape))
            }
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        when {
            // Only one trailing element is ever drawn: trailingContent beats content, and the
            // arrow appears only when neither is given and showArrow is true.
            trailingContent != null -> trailingContent()
            content != null -> content()
            showArrow -> Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}

/**
 * Entry composable for settings; it owns every flag the sections and dialogs share and draws the
 * dialogs after the Scaffold so they sit above the scrolling content.
 */
@Composable
fun SettingsScreen(navController: NavController) {
    val context = LocalContext.current
    // The ViewModelProvider getters take an Application, which comes from the application context
    // rather than the composable's own context.
    val app = context.applicationContext as Application
    val scope = rememberCoroutineScope()
    val accountViewModel = ViewModelProvider.getAccountViewModel(app)
    // Kept as a State object rather than delegated, so the State itself is passed to
    // SettingsColumnContent and read there.
    val membershipInfo = ViewModelProvider.getMembershipViewModel(app).membershipInfo.collectAsState()
    // Delegated; only the list's size reaches the sections.
    val clothingItems by ViewModelProvider.getClosetViewModel(app).allClothingItems.collectAsState()

    val showThemeSheet = remember { mutableStateOf(false) }
    val showBackupSection = remember { mutableStateOf(false) }
    val showContactDialog = remember { mutableStateOf(false) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    // No code of the app fetches update information, so the version row never offers an update.
    val isUpdateAvailable = remember { mutableStateOf(false) }
    val isBackupLoading = remember { mutableStateOf(false) }
    val showBackupConfirmImportDialog = remember { mutableStateOf(false) }
    val backupImportUri = remember { mutableStateOf<Uri?>(null) }
    // Both auto-backup flags start false and are overwritten once the data store flow emits.
    val autoBackupEnabled = remember { mutableStateOf(false) }
    val hasAutoBackupUri = remember { mutableStateOf(false) }
    // Starts true and shows that value until the stored preference arrives.
    val removeBackgroundByDefault = remember { mutableStateOf(true) }

    // Keyed on Unit, so it runs once while the screen stays composed; the first collect sits in
    // its own launch because collect suspends for as long as the flow is open, so without it the
    // second collect would never start.
    LaunchedEffect(Unit) {
        launch { AutoBackupStateFlow(context.dataStore.data).collect(AutoBackupStateUpdater(autoBackupEnabled, hasAutoBackupUri)) }
        RemoveBackgroundDefaultFlow(context.dataStore.data).collect { removeBackgroundByDefault.value = it }
    }

    // A cancelled picker returns a null uri and nothing happens; otherwise the export runs in the
    // screen's scope with the loading flag passed along.
    val exportBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { scope.launch { exportBackupWithLoading(context, it, scope, isBackupLoading) } }
    }
    // Picking a file does not import it: the uri is stored and the confirmation dialog is opened,
    // and BackupImportConfirmDialog acts on both states.
    val importBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { backupImportUri.value = it; showBackupConfirmImportDialog.value = true }
    }
    // The worker writes to this file long after the picker closed, so the permission is kept where the
    // provider grants one.
    val autoBackupFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let {
            // takePersistableUriPermission throws when no persistable grant is offered for the
            // uri; runCatching drops that error so the settings are still saved and the job is
            // still scheduled.
            runCatching { context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
            scope.launch {
                // Saving finishes before scheduling, because both calls run in order inside one
                // coroutine.
                saveAutoBackupSettings(context, it)
                AutoBackupScheduler.scheduleAutoBackup(context)
            }
        }
    }

    // Remembered so the package manager is queried once while this composable stays in the
    // composition, not on every recomposition.
    val packageInfo = remember { context.packageManager.getPackageInfo(context.packageName, 0) }

    Scaffold(topBar = { TopAppBar(title = { Text("设置") }) }) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            // The builder returns a composable lambda, and the trailing () invokes it right away
            // in this Column.
            SettingsAccountThemeBackupContent(
                accountViewModel, showThemeSheet, showBackupSection, navController, isBackupLoading, exportBackupLauncher,
                importBackupLauncher, hasAutoBackupUri, autoBackupEnabled, autoBackupFileLauncher, scope, context
            )()
            // Unlike the other two sections, this one is an object whose Content() is called.
            SettingsColumnContent(clothingItems.size, membershipInfo, navController, removeBackgroundByDefault, context, scope).Content()
            HorizontalDivider()
            // A null versionName becomes an empty string, and longVersionCode is passed as its
            // decimal text.
            SettingsAboutColumn(
                showContactDialog, packageInfo.versionName ?: "", packageInfo.longVersionCode.toString(),
                isUpdateAvailable, showUpdateDialog, context
            )()
        }
    }

    // ThemeSheet is composed only while its flag is true; dismissing clears the flag, which
    // removes the sheet.
    if (showThemeSheet.value) ThemeSheet(context, onDismiss = { showThemeSheet.value = false }, showThemeSheet)
    if (showContactDialog.value) ContactDialog(context, onDismiss = { showContactDialog.value = false })
    // Composed unconditionally: it receives the confirmation flag and the stored uri as states
    // instead of being wrapped in an if.
    BackupImportConfirmDialog(showBackupConfirmImportDialog, backupImportUri, isBackupLoading, scope, context)
}

/**
 * Bottom sheet with one radio row per ThemeMode; clicking the row or its radio button builds an
 * action from the same four values.
 */
@Composable
private fun ThemeSheet(context: Context, onDismiss: () -> Unit, showThemeSheet: androidx.compose.runtime.MutableState<Boolean>) {
    // Read through the delegate, so the sheet recomposes and moves the selection whenever
    // ThemeManager.themeMode changes.
    val currentMode by ThemeManager.themeMode
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(bottom = 24.dp)) {
            Text("应用主题", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
            // The list order fixes the on-screen order: light, dark, then follow the system.
            listOf(ThemeMode.LIGHT to "浅色模式", ThemeMode.DARK to "深色模式", ThemeMode.SYSTEM to "跟随系统").forEach { (mode, label) ->
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = ThemeApplyAction(mode, currentMode, context, showThemeSheet)).padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A row shows as selected only when its mode equals the mode read from
                    // ThemeManager.
                    RadioButton(selected = mode == currentMode, onClick = ThemeRadioApplyAction(mode, currentMode, context, showThemeSheet))
                    Text(label)
                }
            }
        }
    }
}

/**
 * Dialog with the contact text and buttons that copy it or open the site; the Close button and an
 * outside tap both call onDismiss.
 */
@Composable
private fun ContactDialog(context: Context, onDismiss: () -> Unit) {
    // Remembered so the clipboard service is looked up once per dialog, not on each recomposition.
    val clipboardManager = remember { context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("联系我们") },
        text = {
            Column {
                Text("邮箱：contact@mail.example")
                TextButton(onClick = CopyEmailAction(clipboardManager, context)) { Text("复制邮箱地址") }
                Text("小红书ID：示例用户小号")
                TextButton(onClick = CopyXhsIdAction(clipboardManager, context)) { Text("复制小红书ID") }
                // The site action also receives onDismiss, unlike the two copy actions.
                TextButton(onClick = openSiteAction(context, onDismiss)) { Text("访问官网") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
