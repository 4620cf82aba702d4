package com.valrera.looklog.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valrera.looklog.data.AppDatabase
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 备份文件（zip）的内容：Room 数据库文件和 filesDir 下的图片文件夹
private const val DATABASE_NAME = "looklog_database"
private const val DATABASE_ENTRY = "databases/$DATABASE_NAME"
private val BACKUP_IMAGE_DIRS = listOf("clothing_images", "clothing_detail_images", "timeline_images", "outfit_images")

/**
 * Writes the backup zip to uri: the database (checkpointed, with what is left in its WAL) and the image folders.
 */
internal suspend fun performExportDatabase(context: Context, uri: Uri): ExportResult = withContext(Dispatchers.IO) {
    try {
        AppDatabase.getDatabase(context).openHelper.writableDatabase.query("PRAGMA wal_checkpoint(FULL)").use { it.moveToFirst() }
        val output = context.contentResolver.openOutputStream(uri, "wt") ?: return@withContext ExportResult(false, "无法写入备份文件")
        ZipOutputStream(output).use { zip ->
            fun add(name: String, file: File) {
                zip.putNextEntry(ZipEntry(name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
            add(DATABASE_ENTRY, context.getDatabasePath(DATABASE_NAME))
            File(context.getDatabasePath(DATABASE_NAME).path + "-wal").takeIf { it.isFile }?.let { add("$DATABASE_ENTRY-wal", it) }
            BACKUP_IMAGE_DIRS.forEach { dir ->
                File(context.filesDir, dir).walkTopDown().filter { it.isFile }
                    .forEach { add("files/" + it.relativeTo(context.filesDir).invariantSeparatorsPath, it) }
            }
        }
        ExportResult(true)
    } catch (e: Exception) {
        ExportResult(false, e.message)
    }
}

suspend fun exportDatabase(context: Context, uri: Uri, scope: CoroutineScope) {
    val result = performExportDatabase(context, uri)
    scope.launch(Dispatchers.Main) {
        Toast.makeText(context, if (result.success) "数据导出成功" else "数据导出失败：${result.errorMessage ?: "未知错误"}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Unpacks the zip into a temporary folder first; a file that is no zip or holds no database is refused and
 * nothing is changed. Otherwise the database is closed and replaced, and so are the image folders; the app
 * reads them after a restart.
 */
suspend fun importDatabase(context: Context, uri: Uri, scope: CoroutineScope) {
    val imported = withContext(Dispatchers.IO) {
        val staging = File(context.cacheDir, "backup_import").apply { deleteRecursively(); mkdirs() }
        try {
            val input = context.contentResolver.openInputStream(uri) ?: return@withContext false
            ZipInputStream(input).use { zip ->
                generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                    val target = File(staging, entry.name)
                    if (!target.canonicalPath.startsWith(staging.canonicalPath + File.separator)) return@withContext false
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                }
            }
            val database = File(staging, DATABASE_ENTRY)
            if (!database.isFile) return@withContext false
            AppDatabase.getDatabase(context).close()
            val dbFile = context.getDatabasePath(DATABASE_NAME)
            listOf("-wal", "-shm").forEach { File(dbFile.path + it).delete() }
            database.copyTo(dbFile, overwrite = true)
            File(database.path + "-wal").takeIf { it.isFile }?.copyTo(File(dbFile.path + "-wal"))
            BACKUP_IMAGE_DIRS.forEach { dir ->
                File(context.filesDir, dir).deleteRecursively()
                File(staging, "files/$dir").takeIf { it.isDirectory }?.copyRecursively(File(context.filesDir, dir), overwrite = true)
            }
            true
        } catch (e: Exception) {
            false
        } finally {
            staging.deleteRecursively()
        }
    }
    scope.launch(Dispatchers.Main) {
        if (imported) showImportSuccessToast(context)
        else Toast.makeText(context, "导入失败：不是有效的备份文件", Toast.LENGTH_LONG).show()
    }
}

/** 导入前的确认对话框：导入会覆盖当前数据。 */
@Composable
internal fun BackupImportConfirmDialog(
    showDialog: MutableState<Boolean>,
    backupImportUri: MutableState<Uri?>,
    isBackupLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context
) {
    if (!showDialog.value) return
    val dismiss = dismissBackupConfirmAction(showDialog, backupImportUri)
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("导入数据") },
        text = { Text("导入会覆盖当前所有衣物、搭配和时间线数据，确定要继续吗？") },
        confirmButton = {
            TextButton(onClick = importBackupConfirmAction(scope, backupImportUri, context, isBackupLoading, showDialog)) { Text("确定导入") }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("取消") } }
    )
}

@Composable
fun BackupRestoreScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isBackupLoading = remember { mutableStateOf(false) }
    val showConfirmDialog = remember { mutableStateOf(false) }
    val backupImportUri = remember { mutableStateOf<Uri?>(null) }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { scope.launch { exportBackupWithLoading(context, it, scope, isBackupLoading) } }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { backupImportUri.value = it; showConfirmDialog.value = true }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("数据备份与恢复") },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("备份文件包含所有衣物、搭配、时间线数据和图片。")
            Button(onClick = ExportBackupAction(exportLauncher), enabled = !isBackupLoading.value, modifier = Modifier.fillMaxWidth()) { Text("导出数据") }
            Button(onClick = ImportBackupAction(importLauncher), enabled = !isBackupLoading.value, modifier = Modifier.fillMaxWidth()) { Text("导入数据") }
            if (isBackupLoading.value) CircularProgressIndicator()
        }
    }
    BackupImportConfirmDialog(showConfirmDialog, backupImportUri, isBackupLoading, scope, context)
}
