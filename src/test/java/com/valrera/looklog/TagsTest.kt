package com.valrera.looklog

import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagScope
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import com.valrera.looklog.viewmodels.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Categories, tags and tag groups: managed from the closet's manage chip and from Settings. */
@RunWith(RobolectricTestRunner::class)
class TagsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm by lazy { ViewModelProvider.getClosetViewModel(rule.activity.application) }

    @After
    fun reset() = resetAppSingletons()

    private fun waitFor(text: String, present: Boolean = true, timeout: Long = 10000) = rule.waitUntil(timeout) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun until(condition: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); condition() }

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    // Long press, then move in small steps so each move swaps at most one neighbour.
    private fun SemanticsNodeInteraction.drag(dy: Float) = performTouchInput {
        down(center)
        advanceEventTime(1000)
        repeat(20) { moveBy(Offset(0f, dy / 20)) }
        up()
    }

    // The NavHost's controller, found through the lifecycle observer it adds to the activity.
    private fun navigate(route: String) = rule.runOnUiThread {
        val map = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
            .get(rule.activity.lifecycle) as Iterable<*>
        val nav = map.map { (it as Map.Entry<*, *>).key!! }.firstNotNullOf { o ->
            o.javaClass.declaredFields.map { it.isAccessible = true; it.get(o) }.filterIsInstance<NavController>().firstOrNull()
        }
        nav.navigate(route)
    }

    private fun openCategories() {
        navigate("category_management")
        waitFor("分类管理")
    }

    private fun openTags() {
        navigate("tag_management")
        waitFor("颜色", timeout = 20000)
    }

    @Test
    fun categoryIsAddedRenamedReorderedAndDeleted() {
        openCategories()
        rule.onNodeWithContentDescription("添加分类").performClick()
        type("  ")
        rule.onNodeWithText("添加").performClick()
        rule.onNodeWithText("添加新分类").assertExists() // a blank name is ignored
        type("帽子")
        rule.onNodeWithText("添加").performClick()
        until { vm.categories.value.last() == "帽子" }
        rule.onAllNodesWithContentDescription("编辑分类")[0].performClick()
        type("上装")
        rule.onNodeWithText("保存").performClick()
        until { vm.categories.value[1] == "上装" }
        rule.onNodeWithText("裤子").drag(-200f)
        until { vm.categories.value.take(3) == listOf("全部", "裤子", "上装") }
        rule.onAllNodesWithContentDescription("删除分类")[0].performClick()
        rule.onNodeWithText("删除").performClick()
        waitFor("裤子", present = false)
    }

    @Test
    fun deletingCategoryMovesItsItemsToUncategorized() {
        vm.addClothingItem(ClothingItem(category = "裤子", price = 99.0, seasons = setOf(Season.ALL_SEASON)))
        until { vm.allClothingItems.value.isNotEmpty() }
        openCategories()
        rule.onAllNodesWithContentDescription("删除分类")[1].performClick()
        rule.onNodeWithText("删除").performClick()
        until { vm.allClothingItems.value.single().category == "未分类" }
        waitFor("裤子", present = false)
    }

}
