package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.valrera.looklog.work.AutoBackupWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Keeps the auto-backup flag in the same DataStore that AutoBackupWorker reads, and schedules the worker as
 * unique periodic work. The worker runs daily; its own rules (7 days since the last backup, item count
 * changed) decide whether a run writes a backup, which makes it weekly.
 */
object AutoBackupScheduler {
    private const val WORK_NAME = "looklog_auto_backup"

    // Called on the main thread right before the IO job reads the flag back, so the write is finished first.
    fun setAutoBackupEnabled(context: Context, enabled: Boolean) {
        runBlocking { context.dataStore.edit { it[AUTO_BACKUP_ENABLED_KEY] = enabled } }
    }

    fun isAutoBackupEnabled(context: Context): Boolean =
        runBlocking { context.dataStore.data.first()[AUTO_BACKUP_ENABLED_KEY] ?: false }

    fun getAutoBackupUriString(context: Context): String? =
        runBlocking { context.dataStore.data.first()[AUTO_BACKUP_URI_KEY] }?.takeIf { it.isNotBlank() }

    fun scheduleAutoBackup(context: Context) {
        val request = PeriodicWorkRequestBuilder<AutoBackupWorker>(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancelAutoBackup(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}

fun scheduleAutoBackup(context: Context) = AutoBackupScheduler.scheduleAutoBackup(context)

fun cancelAutoBackup(context: Context) = AutoBackupScheduler.cancelAutoBackup(context)
