/*
 * Checks that MainActivity starts with five bottom tabs, the closet tab selected, and that every
 * tab and every settings row leads to a page recognised by one of its texts.
 */
package com.valrera.looklog

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After fun reset() = resetAppSingletons()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Tabs are the clickable, selectable nodes whose text contains the title, which lets their
     * selection state be asserted.
     */
    private fun tab(title: String) = rule.onNode(hasText(title, substring = true) and hasClickAction() and isSelectable())

    @Test
    fun startsWithFiveTabsAndSwitchesTab() {
        listOf("衣橱", "试衣间", "时间线", "断舍离", "设置").forEach { tab(it).assertIsDisplayed() }
        tab("衣橱").assertIsSelected()
        tab("设置").performClick()
        tab("设置").assertIsSelected()
    }

    private fun waitFor(text: String) = rule.waitUntil(10000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun everyTabAndEverySettingsRouteOpensItsScreen() {
        // Each tab is matched with a text that only its own page shows.
        mapOf("试衣间" to "点击 + 开始你的灵感搭配吧~", "时间线" to "穿搭日记", "断舍离" to "还没有断舍离的衣物", "设置" to "年度总结", "衣橱" to "我的衣橱")
            .forEach { (tab, title) -> tab(tab).performClick(); waitFor(title) }
        tab("设置").performClick()
        // Settings rows and the title of the page each opens; back returns to Settings.
        mapOf("账号" to "登录", "衣橱统计" to "会员", "年度总结" to "年度总账单", "断舍离衣物" to "还没有断舍离的衣物", "显示设置" to "恢复默认", "标签管理" to "标签管理")
            .forEach { (row, title) ->
                waitFor(row)
                // A row's text can appear more than once, so the first clickable match is scrolled
                // into view and tapped.
                rule.onAllNodes(hasText(row) and hasClickAction()).onFirst().performScrollTo().performClick()
                waitFor(title)
                // 标签管理 leads on to a second page, 标签组管理, so two back presses are needed to return
                // to Settings.
                if (row == "标签管理") { rule.onNode(hasContentDescription("标签组管理")).performClick(); waitFor("标签组管理") }
                rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                if (row == "标签管理") rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            }
        // 年度总结 showing again confirms the last back press landed on Settings.
        waitFor("年度总结")
    }
}
