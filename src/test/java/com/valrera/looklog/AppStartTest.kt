package com.valrera.looklog

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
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

    private fun tab(title: String) = rule.onNode(hasText(title, substring = true) and hasClickAction() and isSelectable())

    @Test
    fun startsWithFiveTabsAndSwitchesTab() {
        listOf("衣橱", "试衣间", "时间线", "断舍离", "设置").forEach { tab(it).assertIsDisplayed() }
        tab("衣橱").assertIsSelected()
        tab("设置").performClick()
        tab("设置").assertIsSelected()
    }
}
