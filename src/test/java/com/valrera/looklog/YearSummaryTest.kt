/*
 * Checks the year summary opened from Settings: its purchase count, spending and most-worn
 * highlight for this year and the previous one. The test seeds three dated purchases plus diary
 * photos linked to clothing through the view models, then waits until both stores hold them before
 * opening the screen. overview accepts a value only beside its title, and mostWorn scrolls the
 * summary to the 穿得最多 card before waiting for its count. The expected wear counts equal the linked
 * diary photos in each year.
 */
package com.valrera.looklog

import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.valrera.looklog.data.repository.TimelineImageRepository.TimelineImage
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized screen, so dialogs fit
class YearSummaryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetAppSingletons()

    /**
     * Requires a click action so that a tab's label is not confused with the same text elsewhere.
     */
    private fun tab(title: String) = rule.onNode(hasText(title) and hasClickAction())

    private val year = LocalDate.now().year

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun overview(title: String, value: String) =
        rule.waitUntil(10_000) {
            // hasAnySibling ties a value to its title, so ¥300 passes only beside 总花费.
            rule.onAllNodes(hasText(value) and hasAnySibling(hasText(title))).fetchSemanticsNodes().isNotEmpty()
        }

    /** Scrolls to the 穿得最多 highlight and waits for its count. */
    private fun mostWorn(count: String): SemanticsNodeInteraction {
        val card = hasText("穿得最多") and hasClickAction()
        // The summary scrolls, so the card is brought into composition before its count is read.
        rule.onNode(hasScrollAction()).performScrollToNode(card)
        rule.waitUntil(10_000) { rule.onAllNodes(card and hasText(count)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(card)
    }

    /**
     * The purchase date is local midnight of that day, so it stays in the intended year in the
     * system time zone.
     */
    private fun bought(category: String, price: Double, date: LocalDate) = ClothingItem(
        category = category, price = price, purchaseDate = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()))

    @Test
    fun summarySwitchesBetweenYears() {
        val app = rule.activity.application
        val closet = ViewModelProvider.getClosetViewModel(app)
        val timeline = ViewModelProvider.getTimelineViewModel(app)
        val shirt = bought("衬衫", 100.0, LocalDate.of(year - 1, 5, 1))
        val jeans = bought("裤子", 50.0, LocalDate.of(year - 1, 6, 1))
        val coat = bought("外套", 300.0, LocalDate.of(year, 1, 2))
        // Diary wears: jeans twice last year, coat three times this year
        val wears = listOf(jeans to LocalDate.of(year - 1, 7, 1), jeans to LocalDate.of(year - 1, 7, 2),
            coat to LocalDate.of(year, 1, 3), coat to LocalDate.of(year, 1, 4), coat to LocalDate.of(year, 1, 5))
        // Each wear is a diary photo linked to the item; the photo's id exists before saving, so
        // the link can follow straight away.
        wears.forEach { (item, day) ->
            val photo = TimelineImage(date = day, imageData = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), description = "")
            timeline.addTimelineImage(photo)
            timeline.associateClothingWithTimelineImage(photo.id, item.id)
        }
        listOf(shirt, jeans, coat).forEach { closet.addClothingItem(it) }
        // Waits until the closet holds all three items and the timeline reports 3 photos for the
        // coat and 2 for the jeans, so the summary opens with complete data.
        rule.waitUntil(10_000) {
            rule.waitForIdle() // lets the view model's main-thread collectors run
            closet.allClothingItems.value.size == 3 &&
                runBlocking { timeline.getTimelineImagesForClothing(coat.id).first().size } == 3 &&
                runBlocking { timeline.getTimelineImagesForClothing(jeans.id).first().size } == 2
        }

        tab("设置").performClick()
        rule.onNodeWithText("年度总结").performClick()
        waitFor("$year 年")
        // This year only the coat was bought: one item for ¥300, worn 3 times.
        overview("购入件数", "1")
        overview("总花费", "¥300")
        mostWorn("3 次").performClick()
        waitFor("基本信息")
        waitFor("外套")
        rule.onNodeWithContentDescription("返回").performClick()

        waitFor("$year 年")
        rule.onNodeWithContentDescription("前一年").performClick()
        waitFor("${year - 1} 年")
        // Last year the shirt and jeans were bought, 100 + 50 = ¥150, and the jeans were worn
        // twice.
        overview("购入件数", "2")
        overview("总花费", "¥150")
        mostWorn("2 次")
        // May and June hold the year's most purchases; their bars leave room for the month numbers.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("每月购入件数"))
        // Every node showing a number from 1 to 12 must have height, so the month labels under the
        // tallest bars, May and June, are not squeezed to zero.
        assertTrue((1..12).all { m -> rule.onAllNodesWithText("$m").fetchSemanticsNodes().all { it.size.height > 0 } })
    }
}
