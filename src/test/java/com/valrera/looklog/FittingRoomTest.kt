/*
 * Drives the fitting-room screen of MainActivity end to end under Robolectric through the Compose
 * test rule, and checks results in the shared outfit view model as well as on screen. Helpers seed
 * clothing through ClothingRepository and outfits through the view model on the UI thread, then
 * poll until the change shows, because these writes complete asynchronously. Every test opens the
 * fitting room first, which grants the image permissions before tapping the tab. The @After reset
 * drops the database and view models, so each test starts with only the default categories and no
 * outfits.
 */
package com.valrera.looklog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.repository.ClothingRepository
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.ClothingTransform
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.model.OutfitCategoryType
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes Bitmap drawing produce real pixels, which the first test reads back from
 * the saved outfit image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FittingRoomTest {
    @After fun reset() = resetAppSingletons()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, not stored values, so each read uses the activity the rule launched for
     * the current test and the view model handed out for that Application.
     */
    private val app get() = rule.activity.application
    private val outfits get() = ViewModelProvider.getOutfitViewModel(app)

    /**
     * A solid blue 60x80 picture; pure blue is the colour the first test looks for in the stored
     * outfit image.
     */
    private fun bitmap() = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    /**
     * Adds one item per category, with price 100 and the blue picture, waiting for each add. It
     * returns the same objects it passed to the repository, and tests later compare their ids with
     * what an outfit stores.
     */
    private fun seedClothes(vararg categories: String): List<ClothingItem> = runBlocking {
        val db = AppDatabase.getDatabase(app)
        val repo = ClothingRepository(db.clothingItemDao(), db.clothingTagRelationDao(), app)
        categories.map { ClothingItem(category = it, price = 100.0, imageData = bitmap()).also { item -> repo.addClothingItemAsync(item) } }
    }

    /**
     * Adds the outfit with an empty 30x40 image on the UI thread, then waits until the view
     * model's list holds that name, so later steps see it on screen.
     */
    private fun seedOutfit(name: String, category: String, clothes: List<ClothingItem> = emptyList(), transforms: List<ClothingTransform> = emptyList()) {
        rule.runOnUiThread { outfits.addOutfit(OutfitCard(image = ImageBitmap(30, 40), name = name, associatedClothingItems = clothes, clothingTransforms = transforms, category = category)) }
        waitUntil { outfits.allOutfits.value.any { it.name == name } }
    }

    /**
     * Polls for up to 10 seconds; the rule fails the test if the condition never holds.
     */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000, condition)
    /**
     * Succeeds once at least one node carries exactly this text.
     */
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // A clothing picture shows its category; without a picture, the category's first character.
    private fun piece(category: String) = hasContentDescription(category) or hasText(category.take(1))

    private fun openFittingRoom() {
        // Grants both READ_MEDIA_IMAGES and READ_EXTERNAL_STORAGE, the newer and older permission
        // names, before the tab is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE)
        rule.onNode(hasText("试衣间") and hasClickAction()).performClick()
        // The 管理 entry appearing marks the fitting room as loaded.
        waitFor("管理")
    }

    @Test
    fun composeOutfitFromTwoItemsAndSaveIt() {
        // The second piece has a blank category, so it is listed under 未分类.
        val clothes = seedClothes("衬衫", " ")
        openFittingRoom()
        // The add button opens the clothing picker, whose confirm button 確定 the next line waits
        // for.
        rule.onNodeWithContentDescription("添加搭配").performClick()
        waitFor("確定")
        rule.onNode(piece("衬衫") and hasClickAction()).performClick()
        // Switches the picker to the 未分类 group so the blank-category piece can be found and
        // selected.
        rule.onNode(hasText("未分类") and hasClickAction()).performClick()
        rule.onNode(piece(" ") and hasClickAction()).performClick()
        rule.onNodeWithText("確定").performClick()
        waitFor("新建搭配")
        // Drags the shirt by (120, 60) from its centre, so its transform no longer matches the
        // other piece's.
        rule.onNode(piece("衬衫")).performTouchInput { swipe(center, center + Offset(120f, 60f)) }
        rule.onNodeWithText("保存").performClick()
        waitFor("为搭配命名")
        // The name field is found by its shown text 搭配名称 together with being editable.
        rule.onNode(hasSetTextAction() and hasText("搭配名称")).performTextInput("周末")
        rule.onNodeWithText("确定").performClick()
        waitUntil { outfits.allOutfits.value.isNotEmpty() }
        waitFor("周末")

        val saved = outfits.allOutfits.value.single()
        // The test never picks a category, yet the saved outfit is expected in 日常.
        assertEquals("周末" to "日常", saved.name to saved.category)
        // Compared as sets, so the order of items and transforms does not matter, only that each
        // seeded item appears.
        assertEquals(clothes.map { it.id }.toSet(), saved.associatedClothingItems.map { it.id }.toSet())
        assertEquals(clothes.map { it.id }.toSet(), saved.clothingTransforms.map { it.clothingItemId }.toSet())
        // The dragged item has moved away from the place both started at.
        val (a, b) = saved.clothingTransforms
        assertNotEquals(a.offsetX to a.offsetY, b.offsetX to b.offsetY)
        // The stored image is the save area with the clothing pictures drawn in.
        val image = saved.image.asAndroidBitmap()
        // Reads every pixel row by row, with the stride equal to the width.
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        // Any pure blue pixel means at least one seeded picture was drawn into the stored image.
        assertTrue(pixels.any { it == Color.BLUE })
    }

    @Test
    fun chipsFilterAndLongPressMovesOutfitToAnotherCategory() {
        seedOutfit("通勤装", "日常")
        openFittingRoom()
        // Selecting the 职场 chip filters the grid; the outfit in 日常 must disappear.
        rule.onNode(hasText("职场") and hasClickAction()).performScrollTo().performClick()
        waitUntil { rule.onAllNodesWithText("通勤装").fetchSemanticsNodes().isEmpty() }
        // Back on 全部 the outfit shows again, so its card can be long-pressed.
        rule.onNode(hasText("全部") and hasClickAction()).performScrollTo().performClick()
        // Outfit cards are described as "搭配: " followed by the outfit name.
        rule.onNodeWithContentDescription("搭配: 通勤装").performTouchInput { longClick() }
        waitFor("选择新的搭配分组")
        // The chip row still holds one clickable 职场, so the dialog's option is the second match.
        rule.onAllNodes(hasText("职场") and hasClickAction())[1].performClick()
        rule.onNodeWithText("确定").performClick()
        // The move is checked in the view model: the outfit's category becomes 职场.
        waitUntil { outfits.allOutfits.value.single { it.name == "通勤装" }.category == "职场" }
    }

    @Test
    fun renameAndAddOutfitCategories() {
        openFittingRoom()
        rule.onNode(hasText("管理") and hasClickAction()).performScrollTo().performClick()
        // Rename 休闲 (third row) and make it an inspiration category in one edit.
        rule.onAllNodesWithContentDescription("编辑")[2].performClick()
        // Clearing first matters; typing alone would add to the old name 休闲.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("度假")
        // The second radio button selects the inspiration type, which the next assertion checks.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        rule.onNodeWithText("确定").performClick()
        // Renaming keeps the position: the defaults 全部, 日常, 职场, 休闲, 出去玩 keep their order, with 度假
        // in place of 休闲.
        waitUntil { outfits.categories.value == listOf("全部", "日常", "职场", "度假", "出去玩") }
        assertEquals(OutfitCategoryType.INSPIRATION, outfits.categoryTypes.value["度假"])

        rule.onNodeWithContentDescription("添加分类").performClick()
        // A blank name is refused: the dialog stays open.
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("添加新分类").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("灵感库")
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        rule.onNodeWithText("确定").performClick()
        // Scrolls the category list to the new row so it is composed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("灵感库"))
        assertEquals(OutfitCategoryType.INSPIRATION, outfits.categoryTypes.value["灵感库"])
        // A new category is appended at the end of the list.
        assertEquals("灵感库", outfits.categories.value.last())
    }

    @Test
    fun longPressDragReordersCategoriesInAScrolledList() {
        // With the defaults this gives 全部, 日常, 职场, 休闲, 出去玩, 分类1 to 分类8; the list is long enough to
        // scroll.
        rule.runOnUiThread { (1..8).forEach { outfits.addCategory("分类$it") } }
        openFittingRoom()
        rule.onNode(hasText("管理") and hasClickAction()).performScrollTo().performClick()
        // A deleted row's measured height must no longer count towards the rows' tops.
        rule.onAllNodesWithContentDescription("删除")[3].performClick()
        rule.onNodeWithText("确定").performClick()
        waitUntil { "出去玩" !in outfits.categories.value }
        // Three whole rows and 30px scrolled off; 分类3, pressed low in its row, goes one row up.
        rule.onNode(hasScrollToNodeAction()).performSemanticsAction(SemanticsActions.ScrollToIndex) { it(3) }
        rule.onNode(hasScrollToNodeAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 30f) }
        rule.onNodeWithText("分类3").performTouchInput {
            // Presses 12px below the bottom of 分类3's text, low inside its row; the 1000ms hold
            // before moving makes it a long press.
            down(bottomCenter + Offset(0f, 12f))
            advanceEventTime(1000)
            // Moves up 4px, then 19px four times, 80px in all: enough to swap 分类3 with 分类2 above
            // it and no further.
            repeat(5) { moveBy(Offset(0f, if (it == 0) -4f else -19f)) }
            up()
        }
        waitUntil { outfits.categories.value.take(8) == listOf("全部", "日常", "职场", "休闲", "分类1", "分类3", "分类2", "分类4") }
        // Held in the bottom edge zone, the pressed row (分类5) moves down with the list's auto-scroll.
        rule.onNode(hasScrollToNodeAction()).performTouchInput {
            // Presses 4px above the list's bottom edge, inside the edge zone, and after the long
            // press moves down only 8px in 1px steps.
            down(bottomCenter - Offset(0f, 4f))
            advanceEventTime(1000)
            repeat(8) { moveBy(Offset(0f, 1f)) }
            up()
        }
        // Despite 8px of finger travel, 分类5 ends up two places lower, after 分类7, because the list
        // auto-scrolls under the held row.
        waitUntil { outfits.categories.value.takeLast(5) == listOf("分类4", "分类6", "分类7", "分类5", "分类8") }
    }

    @Test
    fun fabImportsAnImageIntoAnInspirationCategory() {
        // Adds the inspiration category before the screen opens, so its chip is there to select.
        rule.runOnUiThread { outfits.addCategory("灵感库", OutfitCategoryType.INSPIRATION) }
        openFittingRoom()
        rule.onNode(hasText("灵感库") and hasClickAction()).performScrollTo().performClick()
        // Dragged down, the button at the bottom stays where it can be tapped.
        val fab = rule.onNodeWithContentDescription("添加搭配")
        // Records the button's top so that, after a 300px downward drag, it can be checked not to
        // have moved.
        val top = fab.getBoundsInRoot().top
        fab.performTouchInput { swipe(center, center + Offset(0f, 300f)) }
        fab.assertTopPositionInRootIsEqualTo(top).performClick()
        // Writes a blue PNG into the cache folder as the picked image.
        val file = File(app.cacheDir, "pick.png").apply { outputStream().use { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The button's click launched a picker; its intent is answered with RESULT_OK and the file
        // Uri.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("给灵感起个名字")
        // Accepts the suggested name, so the outfit is stored as 灵感 in the chosen category.
        rule.onNodeWithText("确定").performClick()
        waitUntil { outfits.allOutfits.value.any { it.category == "灵感库" && it.name == "灵感" } }
    }

    @Test
    fun outfitDetailListsItsClothes() {
        val clothes = seedClothes("外套", "鞋子")
        // The first piece sits at (40, 100) with scale 2 and rotation 90; the second at (190, 100)
        // with default scale and rotation.
        seedOutfit("出游", "出去玩", clothes, listOf(ClothingTransform(clothes[0].id, 40f, 100f, 2f, 90f), ClothingTransform(clothes[1].id, 190f, 100f)))
        openFittingRoom()
        rule.onNodeWithContentDescription("搭配: 出游").performClick()
        // The clothes heading shows the count, here 2, and the list scrolls to it so the pieces
        // below are composed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("包含的衣物（2件）"))
        clothes.forEach { rule.onNode(piece(it.category) and hasClickAction()).assertExists() }

        // Edited, the piece at scale 2 and rotation 90 follows the finger, less the touch slop.
        rule.onNodeWithText("编辑").performClick()
        waitFor("编辑搭配")
        // A swipe of (60, 50) should move the piece by (48, 40): four fifths of the finger's path
        // along the same direction, unaffected by the scale of 2 or the 90-degree rotation.
        rule.onNode(piece("外套")).performTouchInput { swipe(center, center + Offset(60f, 50f)) }
        rule.onNodeWithText("保存").performClick()
        waitFor("修改搭配名称")
        rule.onNodeWithText("确定").performClick()
        // Waits until the stored offset changes from 40, meaning the edit was saved.
        waitUntil { outfits.allOutfits.value.single().clothingTransforms[0].offsetX != 40f }
        val moved = outfits.allOutfits.value.single().clothingTransforms[0]
        // Allows 3px either way.
        assertEquals(40f + 48f, moved.offsetX, 3f)
        assertEquals(100f + 40f, moved.offsetY, 3f)
    }
}
