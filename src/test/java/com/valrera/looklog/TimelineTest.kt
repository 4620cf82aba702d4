/*
 * Exercises the timeline tab under Robolectric: adding an outfit photo from the gallery or camera,
 * the month view, a day's detail with its note and linked clothing, and the weather lookup. Photos
 * arrive either by seeding TimelineViewModel directly (openTimelineWithTodayEntry) or by walking
 * the add flow and answering the activity's start-for-result request through Robolectric's shadow
 * (pickFromGallery). Results are read back from the view models and from content descriptions of
 * the form 穿搭 followed by the date. The weather test points the app at a local server through a
 * system property and sets that property again before it ends.
 */
package com.valrera.looklog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.exifinterface.media.ExifInterface
import com.valrera.looklog.data.repository.TimelineImageRepository.TimelineImage
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After fun reset() = resetAppSingletons()

    /**
     * Captured once per test; labels such as 穿搭 $today are built from it, which assumes the date
     * does not change while a test runs.
     */
    private val today = LocalDate.now()
    /**
     * Getters because rule.activity exists only after the rule has started the activity.
     */
    private val app get() = rule.activity.application
    private val timelineViewModel get() = ViewModelProvider.getTimelineViewModel(app)

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForImage(description: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A plain 40×60 blue bitmap, taller than wide, used both as a seeded diary image and, saved as
     * PNG, as the gallery file.
     */
    private fun photo() = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    /** Seeds today's diary entry and opens the timeline tab. */
    private fun openTimelineWithTodayEntry(): TimelineImage {
        val entry = TimelineImage(date = today, imageData = photo(), description = "")
        // Added through the view model, so only the tab switch and the wait go through the screen.
        timelineViewModel.addTimelineImage(entry)
        rule.onNodeWithText("时间线").performClick()
        // The photo's description uses LocalDate's yyyy-MM-dd text, the same form the tests build
        // with string templates.
        waitForImage("穿搭 $today")
        return entry
    }

    /** Adds today's outfit from the timeline tab, the gallery handing back [file]. */
    private fun pickFromGallery(file: File) {
        rule.onNodeWithText("时间线").performClick()
        // The add flow asks for a 确定 confirmation before offering the photo sources.
        rule.onNodeWithContentDescription("添加穿搭").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("从相册选择").performClick()
        // Idles first so that the picker launch has been recorded by the shadow activity before it
        // is read.
        rule.waitForIdle()
        val shadowActivity = shadowOf(rule.activity)
        // nextStartedActivityForResult takes the recorded request; receiveResult then answers it
        // with RESULT_OK and the file's Uri as data, as if the user had picked that file.
        val request = shadowActivity.nextStartedActivityForResult
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun addGalleryPhotoShowsInTimelineAndMonthView() {
        val file = File(app.cacheDir, "outfit.png")
        // Writes the test bitmap as PNG into the cache dir so the gallery result points at a real
        // file to decode.
        file.outputStream().use { photo().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Opening the closet's add screen and leaving it first must not stop the timeline's work
        rule.onNodeWithContentDescription("添加衣物 (可拖动)").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        shadowOf(rule.activity).nextStartedActivityForResult // the add screen's own picker, left unanswered
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForIdle()
        pickFromGallery(file)
        waitForImage("穿搭 $today")

        rule.onNodeWithContentDescription("月视图").performClick()
        // The header joins the year and the month number with 年 and 月, with no zero padding.
        waitForText("${today.year}年${today.monthValue}月")
        waitForImage("穿搭 $today")
        // Another day of the same month has its number but no photo
        val otherDay = if (today.dayOfMonth == 1) today.plusDays(1) else today.minusDays(1)
        assertEquals(0, rule.onAllNodesWithContentDescription("穿搭 $otherDay").fetchSemanticsNodes().size)
        // Exactly one node shows the other day's number, and no photo carries its date.
        assertEquals(1, rule.onAllNodesWithText("${otherDay.dayOfMonth}").fetchSemanticsNodes().size)
        rule.onNodeWithContentDescription("下个月").performClick()
        waitForText("${today.plusMonths(1).year}年${today.plusMonths(1).monthValue}月")
        // The next month must show no photo labelled with today's date.
        assertEquals(0, rule.onAllNodesWithContentDescription("穿搭 $today").fetchSemanticsNodes().size)
    }

    /**
     * Native graphics mode makes Bitmap, Canvas and the JPEG codec work on real pixels, so
     * getPixel returns the actual colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun galleryPhotoWithTransposeExifIsStoredUpright() {
        // Left half red, right half blue; EXIF transpose mirrors it across the top-left diagonal
        val file = File(app.cacheDir, "transposed.jpg")
        // 40×20 and blue, then the left 20×20 square is painted red.
        val wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        Canvas(wide).drawRect(0f, 0f, 20f, 20f, Paint().apply { color = Color.RED })
        file.outputStream().use { wide.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // The tag is written after compression, so the pixels stay wide while the EXIF orientation
        // says transpose.
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_TRANSPOSE}"); saveAttributes() }
        pickFromGallery(file)
        rule.waitUntil(10_000) { timelineViewModel.timelineImages.value.isNotEmpty() }
        val stored = timelineViewModel.timelineImages.value.single().imageData!!
        // Transposing 40×20 gives 20×40, so a stored copy turned upright must be taller than wide.
        assertTrue(stored.height > stored.width)
        // After the transpose the red left half becomes the top half and the blue right half the
        // bottom; sampling a quarter and three quarters down stays clear of the blurred JPEG
        // border in the middle, and the 200 and 60 thresholds leave room for JPEG colour error.
        val top = stored.getPixel(stored.width / 2, stored.height / 4)
        val bottom = stored.getPixel(stored.width / 2, stored.height * 3 / 4)
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60)
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60)
    }

    @Test
    fun backingOutOfGalleryCameraOrPermissionClosesTheAddFlow() {
        val shadowActivity = shadowOf(rule.activity)
        rule.onNodeWithText("时间线").performClick()
        // Each source choice needs the flow to have closed after the last one, so it opens again.
        fun choose(source: String) {
            rule.onNodeWithContentDescription("添加穿搭").performClick()
            rule.onNodeWithText("确定").performClick()
            rule.onNodeWithText(source).performClick()
            rule.waitForIdle()
        }
        // Answers the latest start-for-result request with RESULT_CANCELED and no data, as when
        // the user backs out of the picker or camera.
        fun cancelStarted() = shadowActivity.receiveResult(shadowActivity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        choose("从相册选择")
        cancelStarted()
        // Without the camera permission, 拍照 makes the activity request it; answering DENIED must
        // also close the flow.
        choose("拍照")
        val request = shadowActivity.lastRequestedPermission
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // With CAMERA granted, the next 拍照 starts the camera, whose request is then cancelled.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        choose("拍照")
        cancelStarted()
        // The final choice only has to reach the source menu again, showing that the cancelled
        // camera closed the flow.
        choose("从相册选择")
    }

    @Test
    fun detailSavesNoteAndLinksClothing() {
        val item = ClothingItem(category = "测试上衣", price = 100.0)
        ViewModelProvider.getClosetViewModel(app).addClothingItem(item)
        val entry = openTimelineWithTodayEntry()
        // Several nodes can carry today's description, so the first is clicked to open the detail.
        rule.onAllNodesWithContentDescription("穿搭 $today").onFirst().performClick()
        waitForText("添加备注...")

        rule.onNodeWithText("添加备注...").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("今天很暖和")
        rule.onNodeWithText("完成").performClick()
        waitForText("今天很暖和")
        // Reads the stored entry by id inside the wait, so the note must have been saved and not
        // only shown.
        rule.waitUntil(5_000) { runBlocking { timelineViewModel.getTimelineImageById(entry.id)?.description } == "今天很暖和" }

        rule.onNodeWithText("选择衣物").performClick()
        // The picker lists the item by 测, the first character of its category 测试上衣.
        waitForText("测")
        rule.onNodeWithText("测").performClick()
        rule.onNodeWithText("確定").performClick()
        // Linking the item to the photo raises its wear count to 1.
        waitForText("已穿 1 次")

        // Unlinking takes the wear back
        rule.onNodeWithContentDescription("取消关联").performClick()
        waitForText("还没有关联衣物")
        rule.waitUntil(5_000) { runBlocking { ViewModelProvider.getClosetViewModel(app).getClothingItemById(item.id)?.wearCount } == 0 }
    }

    @Test
    fun recordsTodaysWeatherFromStandInServer() {
        // Runs a Java source-file server with port 0 so that a free port is chosen; stderr is
        // merged, and the first output line is read as PORT followed by the number.
        val server = ProcessBuilder("java", "stubs/server/LookLogServer.java", "0").redirectErrorStream(true).start()
        try {
            val port = server.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
            // The app is pointed at the local server through this system property.
            System.setProperty("looklog.server.url", "http://127.0.0.1:$port")
            val locationManager = app.getSystemService(LocationManager::class.java)
            // A GPS fix is enabled and simulated with the current time as its timestamp.
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.2; longitude = 121.5; time = System.currentTimeMillis()
            })
            openTimelineWithTodayEntry()
            rule.onAllNodesWithText("记录今日天气").onFirst().performClick()
            rule.waitForIdle()

            // The app asks for location first; the user grants it
            val request = shadowOf(rule.activity).lastRequestedPermission
            // Granted in the shadow application before the result is delivered, so a permission
            // check made while handling the result already passes.
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            rule.activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
            // The expected text is what the server's reply for these coordinates produces.
            waitForText("上海 多云 9°C")
        } finally {
            // In finally, so a failed wait still stops the process and sets the property to a
            // fixed local address.
            server.destroy()
            System.setProperty("looklog.server.url", "http://127.0.0.1:9")
        }
    }
}
