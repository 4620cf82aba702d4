/*
 * Runs as a WorkManager coroutine worker that exports the database to a user-chosen URI when auto
 * backup is switched on. It reads one snapshot of preferences, then returns success without
 * exporting if backup is disabled, no URI is set, the last backup was under seven days ago, or the
 * clothing item count has not changed. A successful export stores the current count and time,
 * which later runs check against. A failed export or any thrown exception returns failure.
 */
package com.valrera.looklog.work

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.ui.screens.AUTO_BACKUP_ENABLED_KEY
import com.valrera.looklog.ui.screens.AUTO_BACKUP_LAST_COUNT_KEY
import com.valrera.looklog.ui.screens.AUTO_BACKUP_LAST_TIME_KEY
import com.valrera.looklog.ui.screens.AUTO_BACKUP_URI_KEY
import com.valrera.looklog.ui.screens.dataStore
import com.valrera.looklog.ui.screens.performExportDatabase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class AutoBackupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        try {
            // first() takes the current preferences once instead of collecting the flow.
            val prefs = context.dataStore.data.first()
            val enabled = prefs[AUTO_BACKUP_ENABLED_KEY] ?: false
            if (!enabled) {
                Log.d("AutoBackupWorker", "Auto backup disabled; skipping.")
                return Result.success()
            }

            val uriString = prefs[AUTO_BACKUP_URI_KEY]
            if (uriString.isNullOrBlank()) {
                Log.w("AutoBackupWorker", "No auto backup URI configured; skipping.")
                return Result.success()
            }

            val lastCount = prefs[AUTO_BACKUP_LAST_COUNT_KEY] ?: 0
            val lastTime = prefs[AUTO_BACKUP_LAST_TIME_KEY] ?: 0L
            val now = System.currentTimeMillis()
            val sevenDaysMs = TimeUnit.DAYS.toMillis(7)

            // A stored time of 0 means no backup has been recorded, so the first run is never held
            // back. A backup three days ago gives a difference below seven days and skips.
            if (lastTime != 0L && now - lastTime < sevenDaysMs) {
                Log.d("AutoBackupWorker", "Last backup less than 7 days ago; skipping.")
                return Result.success()
            }

            val db = AppDatabase.getDatabase(context)
            val currentCount = withContext(Dispatchers.IO) { db.clothingItemDao().getClothingItemCount() }

            // Only the item count is compared, so edits that keep the count the same start no
            // backup. With nothing stored, lastCount is 0, so an empty database is skipped.
            if (currentCount == lastCount) {
                Log.d("AutoBackupWorker", "Clothing count unchanged ($currentCount); skipping backup.")
                return Result.success()
            }

            val destUri = Uri.parse(uriString)

            val exportResult = performExportDatabase(context, destUri)
            if (!exportResult.success) {
                Log.w("AutoBackupWorker", "Auto backup failed: ${exportResult.errorMessage}")
                // Count and time stay unchanged here, so the next run is not held back by the
                // seven-day check.
                return Result.failure()
            }

            // Only update counts/time on success
            context.dataStore.edit { pref ->
                pref[AUTO_BACKUP_LAST_COUNT_KEY] = currentCount
                // These two values drive the seven-day and unchanged-count checks above.
                pref[AUTO_BACKUP_LAST_TIME_KEY] = now
            }
            Log.d("AutoBackupWorker", "Auto backup completed successfully.")
            return Result.success()
        } catch (e: Exception) {
            Log.e("AutoBackupWorker", "Error during auto backup", e)
            return Result.failure()
        }
    }
}
