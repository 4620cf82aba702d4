/*
 * Runs the add-clothing flow end to end on MainActivity: it answers the image picker with
 * generated PNGs, fills in the form, saves, then checks the closet view model's items and the
 * image files written under filesDir. Picker requests are caught from Robolectric's record of
 * started activities and answered with receiveResult. Photo bytes are served by registering input
 * streams on the shadow content resolver. The DataStore preferences for automatic background
 * removal and the preferred gallery app decide which path the screen takes.
 */
package com.valrera.looklog

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import com.valrera.looklog.ui.screens.PREFERRED_IMAGE_PICKER_COMPONENT_KEY
import com.valrera.looklog.ui.screens.REMOVE_BACKGROUND_BY_DEFAULT_KEY
import com.valrera.looklog.ui.screens.dataStore
import com.valrera.looklog.utils.ImageFileManager
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Native graphics mode gives bitmaps real pixels, so drawn colours, PNG round trips and background
 * removal can be checked pixel by pixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [AddClothingTest.DecodingMediaStore::class])
class AddClothingTest {
    /** MediaStore.Images.Media.getBitmap as the platform does it (Robolectric's own gives a blank 100x100 bitmap). */
    @Implements(MediaStore.Images.Media::class)
    class DecodingMediaStore {
        companion object {
            /**
             * Decodes the stream the test registered for the URI, so the screen receives the
             * generated photo's actual pixels.
             */
            @JvmStatic @Implementation
            fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application
    private val closet get() = ViewModelProvider.getClosetViewModel(app)

    @After
    fun reset() = resetAppSingletons()

    /** A white photo with a red square in the middle. */
    private fun photo(w: Int = 40, h: Int = 40): ByteArray {
        // For the default 40 x 40, the red square spans 10 to 30 on both axes. PNG at quality 100
        // is lossless, so both colours survive exactly.
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        Canvas(b).drawRect(w / 4f, h / 4f, w * 3 / 4f, h * 3 / 4f, Paint().apply { color = Color.RED })
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun setPref(removeBg: Boolean) = runBlocking { app.dataStore.edit { it[REMOVE_BACKGROUND_BY_DEFAULT_KEY] = removeBg } }

    /** Taps the closet's add button; a long press is the batch import. */
    private fun openFromCloset(batch: Boolean = false) {
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("添加衣物 (可拖动)").fetchSemanticsNodes().isNotEmpty() }
        // The button's semantics actions are invoked directly: OnClick opens the single add
        // screen, and OnLongClick opens the batch import.
        rule.onNodeWithContentDescription("添加衣物 (可拖动)").performSemanticsAction(if (batch) SemanticsActions.OnLongClick else SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Answers the image picker the screen started with the given photo; returns the picker's intent. */
    private fun pick(bytes: ByteArray): Intent {
        rule.waitForIdle()
        // The URI path is the byte count, so photos of different sizes get different URIs.
        val uri = Uri.parse("content://media/external/images/media/${bytes.size}")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // Takes the picker intent the screen started and answers it as the platform would, with
        // the photo's URI as the result data.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        return started.intent
    }

    private fun waitText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun savedItems(n: Int): List<ClothingItem> {
        // Saving is asynchronous, so this waits until exactly n items are in the closet before
        // returning them.
        rule.waitUntil(5000) { closet.allClothingItems.value.size == n }
        return closet.allClothingItems.value
    }

    private fun savedImage(item: ClothingItem): Bitmap =
        File(app.filesDir, item.imagePath!!).inputStream().use { BitmapFactory.decodeStream(it) }

    @Test
    @Config(qualifiers = "w320dp-h800dp") // the create-tag dialog never settles on the wider screen under Robolectric
    fun addsItemWithPhotoCategoryPriceSeasonsAndTag() {
        // With automatic removal on, the picked photo is cut out at once. The label toggles
        // between the cut-out and the original, so two taps end on the cut-out again.
        setPref(true)
        openFromCloset()
        pick(photo())
        waitText("已移除背景(点击切换)")
        rule.onNodeWithText("已移除背景(点击切换)").performClick()
        waitText("显示原图(点击切换)")
        rule.onNodeWithText("显示原图(点击切换)").performClick()
        rule.onNode(hasText("分类") and hasClickAction()).performClick()
        rule.onNodeWithText("外套").performClick()
        rule.onNode(hasText("价格") and hasSetTextAction()).performTextInput("99.5")
        rule.onNodeWithText("夏季").performScrollTo().performClick()
        rule.onNodeWithText("冬季").performClick()
        // A tag made in the create dialog is stored and selected.
        rule.onNodeWithText("新增标签").performScrollTo().performClick()
        rule.onNode(hasText("新标签名称") and hasSetTextAction()).performTextInput("纯棉")
        rule.onNodeWithText("确定").performClick()
        waitText("已选标签")
        rule.onNodeWithContentDescription("保存").performClick()

        val item = savedItems(1).single()
        assertEquals("外套", item.category)
        assertEquals(99.5, item.price, 0.0)
        assertEquals(setOf(Season.SUMMER, Season.WINTER), item.seasons)
        assertEquals(listOf("纯棉"), runBlocking { closet.getTagsForClothing(item.id) }.map { it.name })
        // The background removal made the border transparent and kept the red square.
        val image = savedImage(item)
        // Pixel (1, 1) lies in the white border, which must be fully transparent. The centre lies
        // inside the red square, which must stay pure red.
        assertEquals(0, Color.alpha(image.getPixel(1, 1)))
        assertEquals(Color.RED, image.getPixel(image.width / 2, image.height / 2))
        // A thumbnail is also stored under the item's id.
        assertTrue(ImageFileManager(app).thumbnailExists(item.id.toString()))
    }

    @Test
    fun withoutAutoRemovalCropsManuallyAndSavesEmptyFieldsAsDefaults() {
        // With the preference off, removal is started by hand through 去除背景. That shows the 裁剪图片
        // step, and 完成 accepts it.
        setPref(false)
        openFromCloset()
        pick(photo(60, 30))
        rule.onNodeWithContentDescription("去除背景").performClick()
        rule.onNodeWithText("裁剪图片").assertExists()
        rule.onNodeWithText("完成").performClick()
        rule.waitForIdle()
        rule.onNodeWithContentDescription("保存").performClick()

        val item = savedItems(1).single()
        assertEquals("", item.category)
        assertEquals(0.0, item.price, 0.0)
        assertEquals(setOf(Season.ALL_SEASON), item.seasons)
        // The square crop of a wide photo is transparent above it; the photo itself is not cut out.
        val image = savedImage(item)
        // Two rows down the middle column lies in the padding. A tenth of the way across the
        // middle row lies in the photo's white left margin, outside the red square, which starts
        // at a quarter of the width.
        assertEquals(image.width, image.height)
        assertEquals(0, Color.alpha(image.getPixel(image.width / 2, 2)))
        assertEquals(Color.WHITE, image.getPixel(image.width / 10, image.height / 2))
    }

    @Test
    fun batchOfTwoPhotosMakesTwoItems() {
        // The long press opens the multi-select picker, and both photos come back in a single
        // result.
        openFromCloset(batch = true)
        // The gallery hands back two photos at once.
        val (first, second) = listOf(photo(), photo(50, 50)).mapIndexed { i, bytes ->
            Uri.parse("content://media/external/images/media/batch$i").also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }
        }
        // The first URI is the clip's first item and the second is added after it, with no single
        // data URI: the shape a multi-select gallery returns.
        val clip = ClipData.newRawUri("photos", first).apply { addItem(ClipData.Item(second)) }
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // The save button counts through the batch: 1/2 for the first photo, 2/2 for the last.
        waitText("保存 (1/2)")
        // + is tapped on the first photo before saving, so a 0 in the next form shows the value
        // was not carried over.
        rule.onNodeWithText("+").performScrollTo().performClick()
        rule.onNodeWithText("保存 (1/2)").performClick()
        waitText("保存 (2/2)")
        // The next photo's wear count field starts at 0 again.
        rule.onNode(hasSetTextAction() and hasText("0")).assertExists()
        rule.onNodeWithText("保存 (2/2)").performClick()
        // Batch items with no category are saved as 未分类, while the single form above keeps an
        // empty string.
        assertEquals(listOf("未分类", "未分类"), savedItems(2).map { it.category })
        rule.waitUntil(5000) { rule.onAllNodes(hasText("添加衣物")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun remembersTheChosenGalleryApp() {
        // A fake gallery that answers ACTION_PICK for images, so the package manager has an app
        // the preference can name.
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.Pick")
        shadowOf(app.packageManager).addActivityIfNotPresent(gallery)
        shadowOf(app.packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_PICK).apply { addDataType("image/*") })
        openFromCloset()
        // With no saved preference, the first pick goes through the system chooser.
        val chooser = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser reports the chosen app through an IntentSender to ImagePickerChosenReceiver.
        assertTrue(chooser.extras!!.keySet().any { chooser.extras!!.get(it) is IntentSender })
        // The system tells the receiver which app the user chose in the chooser; the next pick opens it.
        app.sendBroadcast(Intent(app, ImagePickerChosenReceiver::class.java).putExtra(Intent.EXTRA_CHOSEN_COMPONENT, gallery))
        // The receiver stores the component in flattened form in DataStore. The write is
        // asynchronous, hence the wait.
        rule.waitUntil(5000) { preferred() == gallery.flattenToString() }
        rule.onNodeWithText("点击选择衣物图片").performClick()
        rule.waitForIdle()
        // With a preference saved, the pick intent targets that gallery directly instead of the
        // chooser.
        assertEquals(gallery, shadowOf(rule.activity).nextStartedActivityForResult.intent.component)
        // Once that app is gone, the chooser opens again.
        shadowOf(app.packageManager).removeActivity(gallery)
        rule.onNodeWithText("点击选择衣物图片").performClick()
        rule.waitForIdle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun purchaseDatePickedWestOfUtcIsStoredAsThatDay() {
        val zone = TimeZone.getDefault()
        // New York is behind UTC, so a picker value at UTC midnight, read in local time, falls on
        // the evening before; this test shows whether the stored day shifts. The default zone is
        // JVM-wide, so finally restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            setPref(false)
            openFromCloset()
            pick(photo())
            rule.onNodeWithText("\uD83D\uDCC5").performScrollTo().performClick()
            // The day cell is matched by its US English label, as the date picker names it.
            val day = LocalDate.now().withDayOfMonth(10)
            rule.onNode(hasClickAction() and hasText(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true)).performClick()
            rule.onNodeWithText("确定").performClick()
            waitText(day.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")))
            rule.onNodeWithContentDescription("保存").performClick()
            // SimpleDateFormat without a zone formats in the default zone, New York here, so the
            // stored Date must fall on the tenth locally.
            assertEquals(day.toString(), SimpleDateFormat("yyyy-MM-dd").format(savedItems(1).single().purchaseDate!!))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    private fun preferred() = runBlocking { app.dataStore.data.first()[PREFERRED_IMAGE_PICKER_COMPONENT_KEY] }

    @Test
    fun timelinePhotoBecomesTheItemsPhoto() {
        setPref(false)
        val today = java.time.LocalDate.now()
        // A solid blue 40 x 40 photo is added for today directly through the timeline view model.
        val blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        ViewModelProvider.getTimelineViewModel(app).addTimelineImage(com.valrera.looklog.data.repository.TimelineImageRepository.TimelineImage(date = today, imageData = blue, description = ""))
        rule.onNode(hasText("时间线") and hasClickAction()).performClick()
        rule.waitUntil(10000) { rule.onAllNodesWithContentDescription("穿搭 $today").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("穿搭 $today")[0].performClick()
        // Opening today's entry offers 转为单品, which opens the add screen with the entry's photo as
        // the item's image.
        rule.waitUntil(10000) { rule.onAllNodesWithContentDescription("转为单品").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("转为单品").performClick()
        rule.waitUntil(10000) { rule.onAllNodesWithContentDescription("衣物图片").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("保存").performClick()
        val image = savedImage(savedItems(1).single())
        // With removal off, the saved image still has the timeline photo's blue at its centre.
        assertEquals(Color.BLUE, image.getPixel(image.width / 2, image.height / 2))
    }
}
