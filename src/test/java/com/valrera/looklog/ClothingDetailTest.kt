/*
 * Tests the clothing detail screen. Each test seeds one coat through the closet view model and
 * opens it by tapping its card on a list tab. The test then views, edits, deletes, discards or
 * replaces the image through the UI. Changes are confirmed by polling the view model's item list
 * after idling the compose rule, because saves land asynchronously. Date tests switch the JVM
 * default time zone and restore it in finally. Image tests answer picker and camera requests from
 * Robolectric's record of started activities.
 */
package com.valrera.looklog

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized screen, so dialogs fit
class ClothingDetailTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetAppSingletons()

    private fun tab(title: String) = rule.onNode(hasText(title) and hasClickAction())

    private val closet get() = ViewModelProvider.getClosetViewModel(rule.activity.application)
    /**
     * This parser is built when the test instance is created, so it parses in whatever default
     * zone was set at that moment.
     */
    private val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * At 120 with 2 wears, the detail page shows 60.00 per wear. copy keeps the id, so stored()
     * finds the coat after any edit.
     */
    private val coat = ClothingItem(category = "外套", price = 120.0, imageData = photo(Color.GRAY), wearCount = 2, purchaseDate = date.parse("2024-03-05"),
        seasons = setOf(Season.WINTER), note = "羊毛")

    private fun photo(color: Int) = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun stored() = closet.allClothingItems.value.find { it.id == coat.id }

    /** Waits for the stored coat to match; idling lets the view model's main-thread collectors run. */
    private fun storedMatches(check: (ClothingItem?) -> Boolean) =
        rule.waitUntil(10_000) { rule.waitForIdle(); check(stored()) }

    /** Seeds the coat and opens it from the closet tab, as a user taps its card. */
    private fun openCoat(fromTab: String = "衣橱", item: ClothingItem = coat) {
        // For any tab but the closet, the coat is seeded with isInSeason false, and its card is
        // then looked up on that tab.
        closet.addClothingItem(if (fromTab == "衣橱") item else item.copy(isInSeason = false))
        tab(fromTab).performClick()
        // The card is awaited because the seeded item reaches the list asynchronously.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("点击查看详情").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("点击查看详情").performClick()
        waitFor("基本信息")
    }

    @Test
    fun openFromClosetShowsItsValues() {
        openCoat()
        listOf("外套", "¥120.00", "¥60.00/次", "2024-03-05", "冬季", "羊毛").forEach { waitFor(it) }
    }

    @Test
    fun wearCountGoesUpAndDownButNotBelowZero() {
        openCoat()
        rule.onNodeWithText("穿着次数").performScrollTo()
        // The clickable siblings of the 穿着次数 label are the counter's buttons: index 0 lowers the
        // count and index 1 raises it.
        val buttons = rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("穿着次数")))
        // Three decrements from 2 stop at 0. With zero wears, the per-wear cost shows the full
        // price of 120.00.
        repeat(3) { buttons[0].performClick() }
        storedMatches { it?.wearCount == 0 }
        waitFor("¥120.00/次")
        buttons[1].performClick()
        storedMatches { it?.wearCount == 1 }
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp") // the create-tag dialog never settles on the wider screen under Robolectric
    fun editPriceTagAndNoteThenSave() {
        openCoat()
        rule.onNodeWithContentDescription("编辑").performClick()
        rule.onNode(hasSetTextAction() and hasText("备注")).apply { performScrollTo(); performTextClearance(); performTextInput("百搭") }
        rule.onNode(hasSetTextAction() and hasText("价格")).apply { performScrollTo(); performTextClearance(); performTextInput("199") }
        // A tag made in the create dialog is stored and selected.
        rule.onNodeWithText("新增标签").performScrollTo().performClick()
        rule.onNode(hasText("新标签名称") and hasSetTextAction()).performTextInput("纯棉")
        rule.onNodeWithText("确定").performClick()
        waitFor("已选标签")
        // A name that exists is refused: the dialog stays open and the selection is kept.
        rule.onNodeWithText("新增标签").performScrollTo().performClick()
        rule.onNode(hasText("新标签名称") and hasSetTextAction()).performTextInput("纯棉")
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
        // The refused dialog stays open, so it is dismissed with 关闭 before saving. tags.size == 1
        // below shows that no second tag was attached.
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.onNodeWithContentDescription("保存").performClick()
        storedMatches { it?.price == 199.0 && it.note == "百搭" && it.tags.size == 1 }
        waitFor("纯棉")
        waitFor("百搭")
        rule.onNodeWithContentDescription("返回").performClick()
        waitFor("¥199")
    }

    @Test
    fun deleteAfterConfirmRemovesTheItem() {
        openCoat()
        rule.onNodeWithText("删除").performScrollTo().performClick()
        // Deletion needs the confirm dialog. Afterwards no card is left on the closet tab.
        rule.onNodeWithText("确定删除").performClick()
        storedMatches { it == null }
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithContentDescription("点击查看详情").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun discardMovesItToTheDiscardedTab() {
        openCoat()
        rule.onNode(hasText("断舍离") and hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText("确定").performClick()
        // After confirmation, discarding sets isInSeason to false, which removes the card from the
        // closet tab.
        storedMatches { it?.isInSeason == false }
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithContentDescription("点击查看详情").fetchSemanticsNodes().size)
        // 断舍离衣物 lists discarded items, and the coat must show up there as exactly one card.
        tab("断舍离衣物").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("点击查看详情").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription("点击查看详情").performClick()
        waitFor("羊毛")
        // On a discarded item the same button brings it back.
        rule.onNode(hasText("断舍离") and hasClickAction()).performScrollTo().performClick()
        storedMatches { it?.isInSeason == true }
    }

    @Test
    fun purchaseDatePickedWestOfUtcIsStoredAsThatDay() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            openCoat()
            rule.onNodeWithContentDescription("编辑").performClick()
            // The picker opens on March 2024, where the coat was bought.
            rule.onNode(hasClickAction() and hasText("2024-03-0", substring = true)).performScrollTo().performClick()
            // The previous tap opens the picker from the field showing 2024-03-05. Here the tenth
            // is chosen by its US English label.
            rule.onNode(hasClickAction() and hasText("March 10, 2024", substring = true)).performClick()
            rule.onNodeWithText("确定").performClick()
            waitFor("2024-03-10")
            rule.onNodeWithContentDescription("保存").performClick()
            // Formatted in the New York default zone, the stored date must be the tenth. A
            // UTC-midnight picker value stored unchanged would format as the ninth.
            storedMatches { it?.purchaseDate?.let { d -> SimpleDateFormat("yyyy-MM-dd").format(d) } == "2024-03-10" }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun purchaseDatePickerOpensOnTheStoredDayEastOfUtc() {
        val zone = TimeZone.getDefault()
        // Shanghai is ahead of UTC, so a stored local midnight is the previous day in UTC. The
        // picker must still preselect the fifth, and confirming must keep 2024-03-05 in the field.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // The coat's date was parsed in the zone in force before setDefault, so it is parsed
            // again with a parser that picks up Shanghai.
            openCoat(item = coat.copy(purchaseDate = SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05")))
            rule.onNodeWithContentDescription("编辑").performClick()
            rule.onNode(hasClickAction() and hasText("2024-03-05", substring = true)).performScrollTo().performClick()
            rule.onNodeWithText("确定").performClick()
            rule.onNode(hasClickAction() and hasText("2024-03-05", substring = true)).assertExists()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun addedDetailPhotoIsListed() {
        openCoat()
        // The detail photo is written to a real file and returned as a file URI, so the screen
        // reads actual bytes.
        val file = File(rule.activity.cacheDir, "detail.png")
        file.outputStream().use {
            photo(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        rule.onNodeWithText("删除").performScrollTo() // brings the photo row clear of the bottom bar
        rule.onNodeWithContentDescription("添加细节图").performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The first added photo is exposed with the content description 细节图1.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("细节图1")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A white photo with a red square: the default background removal keeps only the square. */
    private fun framedPng() = java.io.ByteArrayOutputStream().also { out ->
        photo(Color.WHITE).also { android.graphics.Canvas(it).drawRect(10f, 10f, 20f, 20f, android.graphics.Paint().apply { color = Color.RED }) }
            .compress(Bitmap.CompressFormat.PNG, 100, out)
    }.toByteArray()

    /** Opens the coat, enters edit mode and picks the image source in 更换图片. */
    private fun replaceImageFrom(source: String) {
        openCoat()
        rule.onNodeWithContentDescription("编辑").performClick()
        rule.onNodeWithText("更换图片").performClick()
        rule.onNodeWithText(source).performClick()
        rule.waitForIdle()
    }

    private fun saveAndExpectCutOutImage() {
        rule.waitForIdle()
        rule.onNodeWithContentDescription("保存").performClick()
        // Polls the stored image, idling first so the save can finish, until the border pixel is
        // transparent and the centre is still red.
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            runBlocking { closet.loadClothingItemImage(coat.id) }?.let { Color.alpha(it.getPixel(1, 1)) == 0 && it.getPixel(15, 15) == Color.RED } == true
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun replacedImageFromGalleryIsCutOutByDefaultAndSaved() {
        replaceImageFrom("从相册选择")
        // framedPng draws a red square from 10 to 20 on a 30 x 30 white photo, so (15, 15) is red
        // and (1, 1) is white border. The file's URI is returned as if the gallery had picked it.
        val file = File(rule.activity.cacheDir, "new.png").apply { writeBytes(framedPng()) }
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        saveAndExpectCutOutImage()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoFromTheCameraAfterThePermissionIsGrantedReplacesTheImage() {
        replaceImageFrom("拍照")
        val activity = shadowOf(rule.activity)
        // Choosing 拍照 first asks for a permission. The test grants whatever was requested and
        // delivers the result to the activity by hand.
        val request = activity.lastRequestedPermission
        shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        rule.waitForIdle()
        val camera = activity.nextStartedActivityForResult.intent
        // The camera intent carries the URI to write to. The test serves the PNG at that URI and
        // returns RESULT_OK with an empty intent, as a camera does after writing its file.
        val output = camera.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        shadowOf(rule.activity.contentResolver).registerInputStream(output, framedPng().inputStream())
        activity.receiveResult(camera, Activity.RESULT_OK, Intent())
        saveAndExpectCutOutImage()
    }
}
