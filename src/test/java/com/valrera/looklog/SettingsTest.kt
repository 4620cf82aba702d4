/*
 * Exercises the settings screens of MainActivity under Robolectric: theme, display options, manual
 * export and import of backups, and scheduled auto-backup. Taps use the semantic click on the
 * first clickable node with a given text. Results are read back from the app's DataStore, from the
 * database through ClothingRepository, from Robolectric's toast shadow and from WorkManager.
 * Document pickers are answered by taking the launched intent from the activity shadow and
 * returning a file Uri. Waits poll for up to 30 seconds, because preference writes, backups and
 * work all complete asynchronously.
 */
package com.valrera.looklog

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.Preferences
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.repository.ClothingRepository
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.ui.screens.AUTO_BACKUP_LAST_TIME_KEY
import com.valrera.looklog.ui.screens.AUTO_BACKUP_URI_KEY
import com.valrera.looklog.ui.screens.IS_LIST_MODE_KEY
import com.valrera.looklog.ui.screens.SHOW_PRICE_KEY
import com.valrera.looklog.ui.screens.THEME_MODE_KEY
import com.valrera.looklog.ui.screens.dataStore
import com.valrera.looklog.ui.theme.ThemeManager
import com.valrera.looklog.ui.theme.ThemeMode
import com.valrera.looklog.viewmodels.SharedViewModelFactory
import com.valrera.looklog.work.AutoBackupWorker
import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Taken from ApplicationProvider, so it exists as soon as the class is built, before the rule
     * launches the activity.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Settings builds MembershipViewModel, which contacts the server: point it at this machine (nothing listens).
    init { System.setProperty("looklog.server.url", "http://127.0.0.1:9") }

    @After fun reset() = resetAppSingletons()

    private fun tap(text: String) {
        // Waits up to 5 seconds for a clickable node with this text, then sends it the OnClick
        // semantics action instead of a touch, so it works even when the node lies outside the
        // visible area.
        rule.waitUntil(5000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * Reads one key from the DataStore's current snapshot; null when the key was never written.
     */
    private fun <T> pref(key: Preferences.Key<T>): T? = runBlocking { app.dataStore.data.first()[key] }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30000) { condition() }

    // A toast is posted to the main looper, which runs only while the test idles (ShadowToast alone does not).
    private fun waitForToast(text: String) = waitFor { rule.waitForIdle(); ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }

    // Answers the document picker the last tap opened, as the user picking or creating the file.
    private fun pickFile(file: File) {
        val shadow = shadowOf(rule.activity)
        // Drains every queued launch and keeps the last; last() throws when nothing was started.
        val started = generateSequence { shadow.nextStartedActivityForResult }.last()
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    /**
     * A new repository on each call, over whatever database instance is current, so after a
     * restart it reads the new one.
     */
    private fun repository() = AppDatabase.getDatabase(app).let { ClothingRepository(it.clothingItemDao(), it.clothingTagRelationDao(), app) }

    private fun items() = runBlocking { repository().allClothingItems.first() }

    @Test
    fun themeSwitchesToDarkAndBackAndIsStored() {
        tap("设置")
        tap("应用主题")
        tap("深色模式")
        // The theme manager changes at once; the stored preference may follow later, hence the
        // wait.
        assertEquals(ThemeMode.DARK, ThemeManager.themeMode.value)
        waitFor { pref(THEME_MODE_KEY) == "dark" }
        // Re-initialising from storage must give dark again, showing that the choice persisted.
        ThemeManager.initialize(app)
        assertEquals(ThemeMode.DARK, ThemeManager.themeMode.value)
        tap("应用主题")
        tap("跟随系统")
        waitFor { pref(THEME_MODE_KEY) == "system" }
        assertEquals(ThemeMode.SYSTEM, ThemeManager.themeMode.value)
    }

    @Test
    fun displaySettingsHidePriceOnClosetCardsAndReset() {
        // The item costs 199, shown on its card as ¥199, and carries a purchase date to look for
        // later.
        runBlocking { repository().addClothingItemAsync(ClothingItem(category = "上衣", price = 199.0, purchaseDate = SimpleDateFormat("yyyy-MM-dd").parse("2026-03-08"))) }
        waitFor { shown("¥199") }
        // A fresh install hides the purchase date in the list card too, as 显示购买日期 shows off.
        rule.onNodeWithContentDescription("切换列表/网格视图").performClick()
        waitFor { pref(IS_LIST_MODE_KEY) == true }
        assertFalse(shown("2026-03-08"))
        tap("设置")
        tap("显示设置")
        // Tapping the switch stores false for the price setting; 恢复默认 then brings it back to true.
        tap("显示价格")
        waitFor { pref(SHOW_PRICE_KEY) == false }
        tap("恢复默认")
        waitFor { pref(SHOW_PRICE_KEY) == true }
        // The price is turned off and the date on again, then the closet must show the date and no
        // price.
        tap("显示价格")
        tap("显示购买日期")
        tap("衣橱")
        waitFor { !shown("¥199") && shown("2026-03-08") }
    }

    @Test
    fun backupExportImportBringsItemsBackAfterRestart() {
        // Writes two 2x2 PNGs, and each item stores its picture as a path relative to the files
        // folder.
        val images = File(app.filesDir, "clothing_images").apply { mkdirs() }
        runBlocking {
            listOf("a", "b").forEach {
                File(images, "$it.png").outputStream().use { out -> Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out) }
                repository().addClothingItemAsync(ClothingItem(category = "上衣", price = 100.0, imagePath = "clothing_images/$it.png"))
            }
        }
        val backup = File(app.cacheDir, "backup.zip")
        tap("设置")
        tap("数据备份与恢复")
        tap("导出数据")
        // The export picker is answered with a file in the cache; the toast confirms that the zip
        // was written.
        pickFile(backup)
        waitForToast("数据导出成功")

        // Removes all items and their pictures, so only the import can bring them back.
        runBlocking { items().forEach { repository().deleteClothingItem(it) } }
        images.deleteRecursively()
        tap("导入数据")
        pickFile(backup)
        tap("确定导入")
        waitForToast("数据导入成功")

        // A restart: the import closed the database; it and the view models are made anew, then a new activity.
        // (resetAppSingletons() would also drop the DataStore, but a JVM allows one DataStore per file.)
        listOf(AppDatabase::class.java to "INSTANCE", SharedViewModelFactory::class.java to "instance").forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        rule.activityRule.scenario.recreate()
        tap("设置")
        // 2 of 30 shows both imported items counted from the new database.
        waitFor { shown("2/30 升级解锁无限衣橱") }
        // Each item's picture is back on disk and not empty, checked by file name after sorting.
        assertEquals(listOf("a.png", "b.png"), items().map { File(app.filesDir, it.imagePath!!).apply { assertTrue(length() > 0) }.name }.sorted())
    }

    @Test
    fun importRefusesAFileThatIsNoZip() {
        runBlocking { repository().addClothingItemAsync(ClothingItem(category = "裤子", price = 100.0)) }
        // A text file with a .zip name.
        val notZip = File(app.cacheDir, "notes.zip").apply { writeText("not a backup") }
        tap("设置")
        tap("数据备份与恢复")
        tap("导入数据")
        pickFile(notZip)
        tap("确定导入")
        waitForToast("导入失败：不是有效的备份文件")
        // The refused import leaves the one existing item in place.
        assertEquals(1, items().size)
    }

    @Test
    fun autoBackupSchedulesWeeklyWorkThatBacksUpOnceThenSkips() {
        // A synchronous executor runs the enqueued work inline, on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { repository().addClothingItemAsync(ClothingItem(category = "外套", price = 100.0)) }
        val target = File(app.cacheDir, "auto.zip")
        tap("设置")
        tap("数据备份与恢复")
        // Turning on the first switch, auto-backup, opens a picker for the target file; its Uri is
        // then stored.
        rule.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        pickFile(target)
        waitFor { pref(AUTO_BACKUP_URI_KEY) == Uri.fromFile(target).toString() }
        val workManager = WorkManager.getInstance(app)
        // Turning it on enqueues unique periodic work under this name.
        waitFor { workManager.getWorkInfosForUniqueWork("looklog_auto_backup").get().singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        val work = workManager.getWorkInfosForUniqueWork("looklog_auto_backup").get().single()

        // Marks the period as elapsed so the test driver runs the work; the run stores a nonzero
        // last-backup time and writes the zip.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        waitFor { (pref(AUTO_BACKUP_LAST_TIME_KEY) ?: 0L) != 0L }
        assertTrue(target.length() > 0)

        // Within 7 days, and after 7 days with the same item count, a run writes nothing.
        target.delete()
        // Built directly, so doWork runs now, just after the first backup.
        val worker = TestListenableWorkerBuilder<AutoBackupWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // Moves the last-backup time 8 days back; the item count is still 1.
        runBlocking { app.dataStore.updateData { it.toMutablePreferences().apply { this[AUTO_BACKUP_LAST_TIME_KEY] = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8) } } }
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertFalse(target.exists())

        // Switching auto-backup off cancels the unique work.
        rule.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { workManager.getWorkInfosForUniqueWork("looklog_auto_backup").get().single().state == WorkInfo.State.CANCELLED }
    }
}
