/*
 * Drives the closet's category manager and the settings' tag and tag-group screens through
 * MainActivity under Robolectric, checking each UI action against ClosetViewModel's flows. Each
 * test opens its screen with openCategories or openTags and acts with clicks, text replacement and
 * the drag helper. The view model's writes land asynchronously, so every check waits through until
 * or waitFor instead of asserting at once. Tag groups are looked up by name in allTagGroups, so
 * seedTag works only after the default groups such as 颜色 and 品牌 have loaded.
 */
package com.valrera.looklog

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagGroupEntity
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
import org.robolectric.annotation.Config

/**
 * Categories (from the closet's manage chip), tags and tag groups (Settings → 标签管理). The default
 * 320x470dp screen is too short for the create-tag dialog (its 确定 button gets no height) and
 * leaves the 未分组 section of the tag list uncomposed, so these tests use a taller screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class TagsTest {
    /**
     * The rule starts MainActivity before each test; vm and every helper reach the app through
     * rule.activity, so none of them may run before the rule has started.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy so that the lookup waits until the rule has created the activity.
     */
    private val vm by lazy { ViewModelProvider.getClosetViewModel(rule.activity.application) }

    /**
     * Runs after every test, whatever its outcome, so state held in app-wide singletons is reset
     * before the next test's activity starts.
     */
    @After
    fun reset() = resetAppSingletons()

    /**
     * Polls the semantics tree until the set of nodes showing text is non-empty (present) or empty
     * (not present), and fails after timeout milliseconds; waiting for absence is how these tests
     * see a deletion reach the screen.
     */
    private fun waitFor(text: String, present: Boolean = true, timeout: Long = 10000) = rule.waitUntil(timeout) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Idles the compose rule before each check so pending recompositions and main-thread work run
     * first; otherwise a view-model value could be read before a click's effect arrives.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); condition() }

    /**
     * Targets the only node with a set-text action, so it works only while exactly one text field
     * is on screen; onNode fails when none or several match.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * Maps a group name to its id through the view model's current list; first throws if no group
     * has that name yet.
     */
    private fun group(name: String) = vm.allTagGroups.value.first { it.name == name }.id

    /**
     * Adds a global tag straight through the view model, bypassing the dialogs; order becomes
     * sortOrder, so 红色 at 0 and 蓝色 at 1 start in a known order.
     */
    private fun seedTag(name: String, group: String, order: Int = 0) =
        vm.createTag(TagEntity(name = name, scope = TagScope.GLOBAL, groupId = group(group), sortOrder = order)) { }

    // Long press, then move in small steps so each move swaps at most one neighbour.
    private fun SemanticsNodeInteraction.drag(dy: Float) = performTouchInput {
        // Holding for 1000 ms of event time before moving makes this a long press, which starts
        // the reorder; for dy = -200f each of the 20 moves is -10 px.
        down(center)
        advanceEventTime(1000)
        repeat(20) { moveBy(Offset(0f, dy / 20)) }
        up()
    }

    /**
     * Scrolls the manage chip into view before clicking it, then waits for the 分类管理 title.
     */
    private fun openCategories() {
        rule.onNodeWithContentDescription("管理分类").performScrollTo().performClick()
        waitFor("分类管理")
    }

    /**
     * The 20 s wait on 颜色, one of the default group names, lets the tag screen finish loading its
     * groups.
     */
    private fun openTags() {
        rule.onNodeWithText("设置").performClick()
        waitFor("标签管理")
        rule.onNodeWithText("标签管理").performScrollTo().performClick()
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
        // New categories are appended, so the added one is checked at the end of the list.
        until { vm.categories.value.last() == "帽子" }
        // The edit buttons skip 全部 at index 0, so button 0 edits categories[1], the index the next
        // wait reads.
        rule.onAllNodesWithContentDescription("编辑分类")[0].performClick()
        type("上装")
        rule.onNodeWithText("保存").performClick()
        until { vm.categories.value[1] == "上装" }
        // Dragging 裤子 200 px up carries it above 上装 but leaves 全部 first, as the wait on the first
        // three entries checks.
        rule.onNodeWithText("裤子").drag(-200f)
        until { vm.categories.value.take(3) == listOf("全部", "裤子", "上装") }
        // A middle row dragged down follows the finger, also on the move that swaps it, and lands one row lower.
        val row = rule.onNodeWithText("裙子")
        // Top edge of the row before the drag, in root coordinates, for measuring how far the held
        // row moves.
        val top = row.fetchSemanticsNode().boundsInRoot.top
        // Nine moves of 4 px carry the finger 36 px down, so the held row's top must sit 36 px
        // lower, give or take 5.
        row.performTouchInput { down(center); advanceEventTime(1000); repeat(9) { moveBy(Offset(0f, 4f)) } }
        assertEquals(top + 36f, row.fetchSemanticsNode().boundsInRoot.top, 5f)
        // Eleven more moves bring the drag to 80 px before lifting; the final order shows 裙子
        // landed one place below 外套.
        row.performTouchInput { repeat(11) { moveBy(Offset(0f, 4f)) }; up() }
        until { vm.categories.value.take(5) == listOf("全部", "裤子", "上装", "外套", "裙子") }
        // Delete button 0 belongs to categories[1], which is 裤子 after the reorder, so the wait
        // checks that 裤子 leaves the screen.
        rule.onAllNodesWithContentDescription("删除分类")[0].performClick()
        // This 删除 is the confirm dialog's button; nothing is removed until it is pressed.
        rule.onNodeWithText("删除").performClick()
        waitFor("裤子", present = false)
    }

    @Test
    fun deletingCategoryMovesItsItemsToUncategorized() {
        vm.addClothingItem(ClothingItem(category = "裤子", price = 99.0, seasons = setOf(Season.ALL_SEASON)))
        until { vm.allClothingItems.value.isNotEmpty() }
        openCategories()
        // Delete button 1 is the second category after 全部; the wait below expects that category to
        // be 裤子, the seeded item's.
        rule.onAllNodesWithContentDescription("删除分类")[1].performClick()
        rule.onNodeWithText("删除").performClick()
        // single() also proves the item was moved rather than deleted: exactly one item remains,
        // now in 未分类.
        until { vm.allClothingItems.value.single().category == "未分类" }
        waitFor("裤子", present = false)
    }

    @Test
    fun tagIsCreatedEditedIntoGroupAndDeleted() {
        openTags()
        rule.onNodeWithContentDescription("创建标签").performClick()
        rule.onNodeWithText("确定").assertIsNotEnabled() // a blank name is refused
        type("红色")
        rule.onNodeWithText("确定").performClick()
        // singleOrNull gives null while the list is empty or holds several tags, so the wait
        // passes only for exactly one tag named 红色.
        until { vm.allTags.value.singleOrNull()?.name == "红色" }
        // The new tag was given no group, so it is listed under 未分组.
        waitFor("未分组")
        rule.onNodeWithContentDescription("编辑").performClick()
        type("大红")
        // The group picker is found by its DropdownList role, and the option is matched only
        // inside the popup so that other 品牌 text on the screen behind it is not clicked.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.DropdownList)).performClick()
        rule.onNode(hasText("品牌") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("保存").performClick()
        until { vm.allTags.value.single().let { it.name == "大红" && it.groupId == group("品牌") } }
        // Once the only tag has joined 品牌, the 未分组 section has nothing left and must disappear.
        waitFor("未分组", present = false)
        // The first 删除 is the row's icon, found by content description; the second is the confirm
        // button's text.
        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("删除").performClick()
        until { vm.allTags.value.isEmpty() }
        waitFor("大红", present = false)
        // 按特定角色 opens the group list; the role-scoped tag keeps the group picked there.
        rule.onNodeWithContentDescription("创建标签").performClick()
        type("限定")
        rule.onNodeWithText("全局").performClick()
        rule.onNode(hasText("上衣") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("按特定角色").performClick()
        rule.onNode(hasText("品牌") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("确定").performClick()
        // The wait requires GROUP_SCOPED scope and 品牌's id rather than 上衣's, so the group picked
        // first must not be the one saved.
        until { vm.allTags.value.singleOrNull()?.let { it.scope == TagScope.GROUP_SCOPED && it.groupId == group("品牌") } == true }
    }

    @Test
    fun tagIsDraggedAboveAnotherInItsGroup() {
        openTags()
        // Seeded after openTags, whose wait on 颜色 means the groups that group() looks up have
        // loaded.
        seedTag("红色", "颜色")
        seedTag("蓝色", "颜色", 1)
        waitFor("蓝色")
        // A 150 px upward drag carries 蓝色 over 红色; the wait compares allTags in list order, which
        // must now put 蓝色 first.
        rule.onNodeWithText("蓝色").drag(-150f)
        until { vm.allTags.value.map { it.name } == listOf("蓝色", "红色") }
    }

    @Test
    fun tagGroupIsCreatedRenamedReorderedAndDeletedLeavingItsTagsUngrouped() {
        openTags()
        seedTag("红色", "颜色")
        waitFor("红色")
        rule.onNodeWithContentDescription("标签组管理").performClick()
        waitFor("长按标签组可拖动调整顺序")
        // Several nodes can carry the 创建标签组 description, so the first one is clicked.
        rule.onAllNodesWithContentDescription("创建标签组")[0].performClick()
        rule.onNodeWithText("创建").assertIsNotEnabled() // a blank name is refused
        type("季节")
        rule.onNodeWithText("创建").performClick()
        // The new group goes after the three existing ones.
        until { vm.allTagGroups.value.map { it.name } == listOf("颜色", "品牌", "尺码", "季节") }
        // Edit button 0 belongs to the first group, 颜色, which is renamed to 色彩 here.
        rule.onAllNodesWithContentDescription("编辑")[0].performClick()
        type("色彩")
        rule.onNodeWithText("保存").performClick()
        until { vm.allTagGroups.value.first().name == "色彩" }
        // After this drag 色彩 sits second, so delete button 1 removes it, the group that 红色 belongs
        // to.
        rule.onNodeWithText("品牌").drag(-150f)
        until { vm.allTagGroups.value.map { it.name } == listOf("品牌", "色彩", "尺码", "季节") }
        rule.onAllNodesWithContentDescription("删除")[1].performClick()
        rule.onNodeWithText("删除").performClick()
        waitFor("色彩", present = false)
        // Scrolled to its end, past several cards, the list still picks up the card under the finger.
        (1..8).forEach { vm.createTagGroup(TagGroupEntity(name = "组$it", sortOrder = 3 + it)) { } }
        until { vm.allTagGroups.value.size == 11 }
        rule.onNodeWithText("组8").performScrollTo()
        // From …组6, 组7, 组8, a 100 px upward drag swaps 组7 with 组6 only, giving …组7, 组6, 组8.
        rule.onNodeWithText("组7").drag(-100f)
        until { vm.allTagGroups.value.map { it.name }.takeLast(3) == listOf("组7", "组6", "组8") }
        rule.onNodeWithContentDescription("返回").performClick()
        // 未分组 lies below the groups in the tag list, so the list is scrolled to it.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("未分组"))
        // Deleting the group left 红色 in place with a null groupId; single() would also fail had
        // the tag been removed.
        assertEquals(null, vm.allTags.value.single().groupId)
    }
}
