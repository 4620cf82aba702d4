/*
 * Covers the closet screen and ClosetViewModel: the season filter and its saved choice, price
 * sorting, wear counting in grid and list, batch delete and batch tagging, the image migration
 * dialog with its cleanup, and the view model's filter and sort rules. Items are seeded through
 * the view model with seed, which waits until allClothingItems holds them, and are then found on
 * screen by the ¥ price text each card shows. Saved settings are read back from the activity's
 * DataStore with prefs, and card order is compared with pos, which folds a card's top and left
 * edges into one number.
 */
package com.valrera.looklog

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagScope
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import com.valrera.looklog.model.SortCriteria
import com.valrera.looklog.model.SortOrder
import com.valrera.looklog.ui.screens.IS_LIST_MODE_KEY
import com.valrera.looklog.ui.screens.SELECTED_SEASONS_KEY
import com.valrera.looklog.ui.screens.dataStore
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.TagFilterMode
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// A phone-sized screen, so the cards' buttons sit above the bottom bar.
@Config(qualifiers = "w411dp-h914dp")
@RunWith(RobolectricTestRunner::class)
class WardrobeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun reset() = resetAppSingletons()

    /**
     * A getter, so the view model is fetched through ViewModelProvider each time, once the
     * activity exists.
     */
    private val vm: ClosetViewModel get() = ViewModelProvider.getClosetViewModel(rule.activity.application)

    /**
     * The wait compares against items.size, so seed assumes an empty closet; a second call in the
     * same test would wait for the wrong count.
     */
    private fun seed(vararg items: ClothingItem) {
        items.forEach { vm.addClothingItem(it) }
        rule.waitUntil(5000) { vm.allClothingItems.value.size == items.size }
    }

    /**
     * Every helper item is a 上衣 with no image path; the seasons and tag ids passed in become the
     * item's sets.
     */
    private fun item(price: Double, vararg seasons: Season, tags: Set<java.util.UUID> = emptySet(), note: String? = null) =
        ClothingItem(category = "上衣", price = price, imagePath = null, seasons = seasons.toSet(), tags = tags.toMutableSet(), note = note)

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String, expected: Boolean = true) = rule.waitUntil(5000) { shown(text) == expected }

    /**
     * Blocks for the first value of the DataStore's data flow, the preferences stored at that
     * moment.
     */
    private fun prefs() = runBlocking { (rule.activity as Context).dataStore.data.first() }

    /**
     * The top edge weighs 10000 times the left, so a 1 px lower row outweighs any left offset
     * under 10000 px and pos orders cards row by row, left to right.
     */
    private fun SemanticsNodeInteraction.pos() = fetchSemanticsNode().boundsInRoot.let { it.top * 10000 + it.left }

    @Test
    fun browsesSeededItemsAndSeasonFilterHidesOffSeasonItem() {
        seed(item(100.0, Season.SUMMER), item(200.0, Season.WINTER))
        waitShown("¥100"); waitShown("¥200")
        // 300 is the two prices together, 100 + 200.
        rule.onNodeWithText("300").assertExists()
        rule.onNodeWithContentDescription("按季节筛选").performClick()
        // Tapping 夏 removes summer from the selection, so the summer item hides while the winter
        // one stays.
        rule.onNodeWithText("夏").performClick()
        waitShown("¥100", false)
        assert(shown("¥200"))
        // The selection is saved as comma-joined Season names; it must lose SUMMER and keep
        // WINTER.
        rule.waitUntil(5000) { prefs()[SELECTED_SEASONS_KEY]?.split(",")?.contains("SUMMER") == false }
        assertEquals(true, prefs()[SELECTED_SEASONS_KEY]!!.split(",").contains("WINTER"))
    }

    @Test
    fun sortByPriceOrdersCardsAndSecondPickFlipsOrder() {
        seed(item(100.0, Season.ALL_SEASON), item(300.0, Season.ALL_SEASON))
        waitShown("¥100"); waitShown("¥300")
        fun pickPrice() {
            rule.onNodeWithContentDescription("排序方式").performClick()
            rule.onNodeWithText("价格").performClick()
            rule.waitForIdle()
        }
        // The first pick of 价格 sorts descending, putting ¥300 before ¥100; picking it again flips
        // the order.
        pickPrice()
        assert(rule.onNodeWithText("¥300").pos() < rule.onNodeWithText("¥100").pos())
        pickPrice()
        assert(rule.onNodeWithText("¥100").pos() < rule.onNodeWithText("¥300").pos())
    }

    @Test
    fun wearButtonRaisesCountInGridAndListCards() {
        seed(item(100.0, Season.ALL_SEASON))
        waitShown("已穿 0 次")
        rule.onNodeWithContentDescription("穿着").performClick()
        waitShown("已穿 1 次")
        // List mode is switched on and waited for in DataStore, so the second 穿着 tap lands on a
        // list card and the count carries on from the grid tap.
        rule.onNodeWithContentDescription("切换列表/网格视图").performClick()
        rule.waitUntil(5000) { prefs()[IS_LIST_MODE_KEY] == true }
        rule.onNodeWithContentDescription("穿着").performClick()
        waitShown("已穿 2 次")
    }

    @Test
    fun batchDeleteRemovesOnlySelectedItem() {
        seed(item(100.0, Season.ALL_SEASON), item(200.0, Season.ALL_SEASON))
        waitShown("¥200")
        rule.onNodeWithText("选择").performClick()
        // Checkbox 0 belongs to whichever card comes first, so the test reads the remaining item's
        // price from the view model instead of assuming which was deleted.
        rule.onAllNodesWithContentDescription("选择此衣物")[0].performClick()
        rule.onNodeWithText("已选 1 件").assertExists()
        rule.onNodeWithContentDescription("批量删除").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(5000) { vm.allClothingItems.value.size == 1 }
        val left = "¥${vm.allClothingItems.value.single().price.toInt()}"
        waitShown(left)
        // Only one of the two price texts may be left anywhere on screen.
        assertEquals(1, rule.onAllNodes(hasText("¥100") or hasText("¥200")).fetchSemanticsNodes().size)
    }

    @Test
    fun batchAddTagTagsSelectedItem() {
        // The tag is created before the item so the batch tag dialog can list it.
        vm.createTag(TagEntity(name = "红色", scope = TagScope.GLOBAL)) {}
        rule.waitUntil(5000) { vm.allTags.value.isNotEmpty() }
        seed(item(100.0, Season.ALL_SEASON))
        waitShown("¥100")
        rule.onNodeWithText("选择").performClick()
        rule.onNodeWithContentDescription("选择此衣物").performClick()
        rule.onNodeWithContentDescription("批量添加标签").performClick()
        rule.onNodeWithText("红色").performClick()
        rule.onNodeWithText("确定").performClick()
        // The only tag's id; the wait requires the item's tags to be exactly that one.
        val red = vm.allTags.value.single().id
        rule.waitUntil(5000) { vm.allClothingItems.value.single().tags == setOf(red) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // so the unreadable picture fails to decode
    fun migrationDialogShowsProgressUntilDone() {
        // Waits for the app's own first-run migration to set the flag, then clears it so
        // startMigration below runs again as on an old install.
        val prefs = rule.activity.getSharedPreferences("category_prefs", Context.MODE_PRIVATE)
        rule.waitUntil(5000) { prefs.getBoolean("image_migration_completed", false) }
        prefs.edit().putBoolean("image_migration_completed", false).commit()
        // An old install: the items have no image path, their pictures sit in the backup table; one is unreadable.
        val old = item(100.0, Season.ALL_SEASON)
        val broken = item(50.0, Season.ALL_SEASON)
        seed(old, broken)
        // A valid 8×8 PNG for one item; the other gets three bytes that cannot be decoded.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The backup table is built with raw SQL on the app database's open helper, keyed by item
        // ids as strings.
        val db = AppDatabase.getDatabase(rule.activity).openHelper.writableDatabase.apply {
            execSQL("CREATE TABLE clothing_images_backup (id TEXT, imageData BLOB)")
            execSQL("INSERT INTO clothing_images_backup VALUES (?, ?)", arrayOf(old.id.toString(), png))
            execSQL("INSERT INTO clothing_images_backup VALUES (?, ?)", arrayOf(broken.id.toString(), byteArrayOf(1, 2, 3)))
        }
        // The dialog stays up until 完成 is pressed; after that its 图片升级完成 text goes and the flag is
        // set.
        vm.startMigration()
        rule.waitUntil(10000) { shown("完成") }
        rule.onNodeWithText("完成").performClick()
        waitShown("图片升级完成", false)
        assertEquals(true, prefs.getBoolean("image_migration_completed", false))
        // The readable picture gets an image path once migrated.
        rule.waitUntil(5000) { vm.allClothingItems.value.single { it.id == old.id }.imagePath != null }
        // The unreadable picture is kept in the backup table.
        db.query("SELECT imageData FROM clothing_images_backup WHERE id = ?", arrayOf(broken.id.toString())).use { assertEquals(listOf<Byte>(1, 2, 3), it.apply { moveToFirst() }.getBlob(0).toList()) }
        // Cleanup removes a file no item uses and keeps the migrated picture.
        val orphan = java.io.File(rule.activity.filesDir, "clothing_images/orphan.jpg").apply { writeBytes(png) }
        vm.cleanupUnusedImages()
        rule.waitUntil(5000) { !orphan.exists() }
        // imagePath is relative to filesDir, so the migrated picture's file is resolved against
        // it.
        assertEquals(true, java.io.File(rule.activity.filesDir, vm.allClothingItems.value.single { it.id == old.id }.imagePath!!).exists())
    }

    // Filter and sort rules in ClosetViewModel that the closet's chips and menus rest on.
    @Test
    fun viewModelFilterAndSortRules() {
        val red = TagEntity(name = "红", scope = TagScope.GLOBAL)
        val wool = TagEntity(name = "毛", scope = TagScope.GLOBAL)
        listOf(red, wool).forEach { vm.createTag(it) {} }
        rule.waitUntil(5000) { vm.allTags.value.size == 2 }
        val a = item(100.0, Season.SUMMER, tags = setOf(red.id), note = "白衬衫")
        // b has 3 wears and two tags, c has 1 wear and category 未分类, and d is marked not in
        // season.
        val b = item(300.0, Season.WINTER, tags = setOf(red.id, wool.id)).copy(wearCount = 3)
        val c = item(50.0, Season.ALL_SEASON).copy(category = "未分类", wearCount = 1)
        val d = item(80.0, Season.SUMMER).copy(isInSeason = false)
        seed(a, b, c, d)
        // The closet on screen keeps filteredClothingItems subscribed.
        fun expect(vararg items: ClothingItem) =
            rule.waitUntil(5000) { vm.filteredClothingItems.value.map { it.id } == items.map { it.id } }

        rule.waitUntil(5000) { vm.filteredClothingItems.value.map { it.id }.toSet() == setOf(a.id, b.id, c.id) } // discarded never shows
        // A new criterion starts DESCENDING; asking for the same one again flips it, as the
        // reversed c, b, a shows.
        vm.requestSortChange(SortCriteria.COST_PER_WEAR)
        assertEquals(SortOrder.DESCENDING, vm.currentSortOrder.value)
        expect(a, b, c) // unworn priced first, then 100/次, then 50/次
        vm.requestSortChange(SortCriteria.COST_PER_WEAR)
        expect(c, b, a)
        // Switching to PRICE starts DESCENDING again: 300, 100, 50.
        vm.requestSortChange(SortCriteria.PRICE)
        assertEquals(SortOrder.DESCENDING, vm.currentSortOrder.value)
        expect(b, a, c)

        // Toggling null turns the all-season choice off, so c, the only ALL_SEASON item shown,
        // drops out and b and a stay in price order.
        vm.toggleSeasonSelection(null) // 不限季节: the all-season items
        expect(b, a)
        // Toggling WINTER off next hides b.
        vm.toggleSeasonSelection(Season.WINTER)
        expect(a)
        vm.selectAllSeasons()
        expect(b, a, c)

        // In the default mode an item with any selected tag matches, so a (红) and b (红, 毛) show;
        // ALL keeps only b, which has both.
        vm.setTagFilter(setOf(red.id, wool.id))
        expect(b, a)
        vm.setTagFilterMode(TagFilterMode.ALL)
        expect(b)
        vm.clearTagFilter()
        // c is the only item whose category is 未分类.
        vm.filterByCategory("未分类")
        expect(c)
        vm.filterByCategory(null)
        // The query matches a through its note 白衬衫, since every item's category is 上衣.
        vm.updateSearchQuery("衬衫")
        expect(a)
    }
}
