/*
 * Drives registration, login, logout, password reset and membership purchase through
 * MainActivity's real screens, against a stub server started as a separate Java process for the
 * whole class. Each test deep-links routes onto the back stack and finds controls by their visible
 * text. It waits on the semantics tree because server replies arrive asynchronously. Billing.paid
 * decides whether a purchase succeeds, and after each test it is cleared with the app-wide
 * singletons, so the next test starts unpaid.
 */
package com.valrera.looklog

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valrera.looklog.billing.Billing
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Account and membership against the stand-in server (stubs/server), started once for the class. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountTest {
    companion object {
        private lateinit var server: Process
        private lateinit var url: String

        @BeforeClass @JvmStatic fun startServer() {
            // The server script gets port 0 and must print "PORT <n>" as its first line. readLine
            // blocks until that line arrives, so the tests start only after the port is known.
            server = ProcessBuilder("java", "stubs/server/LookLogServer.java", "0").start()
            val port = server.inputStream.bufferedReader().readLine().removePrefix("PORT ")
            url = "http://127.0.0.1:$port"
            // The property is set in this JVM before any test launches the activity, so code that
            // reads looklog.server.url gets the stub's address.
            System.setProperty("looklog.server.url", url)
        }

        @AfterClass @JvmStatic fun stopServer() {
            server.destroy()
            System.setProperty("looklog.server.url", "http://127.0.0.1:9")
        }
    }

    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a fresh instance per test, so each test registers its own address and never
     * clashes with an earlier test's account on the shared server.
     */
    private val email = "u${System.nanoTime()}@mail.example"
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun reset() {
        scenario?.close()
        Billing.paid = false
        resetAppSingletons()
    }

    // Opens the app with the given routes on the back stack above the start tab.
    private fun open(vararg routes: String) {
        scenario?.close()
        // The leading 0 is the start tab's id, and each route becomes the hash of its navigation
        // URI. So open("settings", "login") stacks settings and then login above the start tab.
        val ids = intArrayOf(0) + routes.map { "android-app://androidx.navigation/$it".hashCode() }
        // NEW_TASK with CLEAR_TASK makes each open start a fresh task instead of adding to the one
        // the earlier scenario left.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java)
            .putExtra("android-support-nav:controller:deepLinkIds", ids)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())
    /**
     * Text fields are indexed in semantics order; on the login and register forms, 0 is the email
     * and 1 is the password.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(30000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) =
        rule.waitUntil(30000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    private fun signUp(password: String = "secret1") =
        runBlocking { ViewModelProvider.getAccountViewModel(app).register(email, password) }

    @Test fun registerLogOutAndLogInAgain() {
        open("settings", "login")
        button("没有账号？注册").performClick()
        field(0).performTextInput(email)
        field(1).performTextInput("secret1")
        button("注册").performClick()
        // The 注册 button disappears once registration succeeds and the screen is left. The userId
        // saved in preferences must then match what the membership view model reports.
        waitGone("注册")
        val userId = app.getSharedPreferences("account_prefs", Context.MODE_PRIVATE).getString("userId", null)
        assertEquals(userId, ViewModelProvider.getMembershipViewModel(app).getUserId())

        open("settings", "account")
        waitFor(email)
        waitFor("非会员")
        button("退出登录").performClick()
        waitGone("退出登录")
        assertEquals(null, ViewModelProvider.getAccountViewModel(app).currentUser.value)

        open("settings", "login")
        field(0).performTextInput(email)
        field(1).performTextInput("wrong12")
        button("登录").performClick()
        waitFor("邮箱或密码错误")
        field(1).performTextClearance()
        field(1).performTextInput("secret1")
        button("登录").performClick()
        // 忘记密码？ only appears on the login screen, so its disappearance marks a successful login
        // with the corrected password.
        waitGone("忘记密码？")
        assertEquals(email, ViewModelProvider.getAccountViewModel(app).currentUser.value?.email)
    }

    @Test fun forgotPasswordSendsTheResetRequest() {
        signUp()
        ViewModelProvider.getAccountViewModel(app).logout()
        open("settings", "login")
        button("忘记密码？").performClick()
        field(0).performTextInput("nobody@mail.example")
        button("发送重置邮件").performClick()
        // An unregistered address is answered with an error and the form stays open, so the same
        // field is cleared and retried with the real address.
        waitFor("该邮箱未注册")
        field(0).performTextClearance()
        field(0).performTextInput(email)
        button("发送重置邮件").performClick()
        waitFor("重置密码邮件已发送至 $email")
    }

    @Test fun withoutAccountAsksToRegisterAndUnpaidPurchaseKeepsMembershipInactive() {
        open("settings", "membership")
        waitFor("年度会员")
        rule.onNode(hasText("年度会员") and hasClickAction()).performClick()
        button("解锁会员").performClick()
        // With no account, unlocking leads to a register prompt. After registering, the flow comes
        // back to the membership page, where 解锁会员 shows again.
        button("去注册").performClick()
        field(0).performTextInput(email)
        field(1).performTextInput("secret1")
        button("注册").performClick()
        waitFor("解锁会员")
        button("解锁会员").performClick()
        // Billing.paid is still false here, so the purchase fails with a toast. The main looper is
        // idled on each poll because the toast is posted to it.
        rule.waitUntil(30000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "支付未完成，会员未开通" }
        rule.waitForIdle()
        assertFalse(ViewModelProvider.getMembershipViewModel(app).membershipInfo.value.isActive)
        button("解锁会员").assertExists()
    }

    @Test fun paidPurchaseActivatesMembershipShowsExpiryAndIsSavedOnServer() {
        signUp()
        Billing.paid = true
        open("settings", "membership")
        waitFor("年度会员")
        rule.onNode(hasText("年度会员") and hasClickAction()).performClick()
        button("解锁会员").performClick()
        waitGone("解锁会员")
        // The expected expiry is twelve months from today. It appears in the Chinese date pattern
        // on the status page and as ISO yyyy-MM-dd in the server's JSON.
        val expiry = LocalDate.now().plusMonths(12)

        open("settings", "membership_status")
        waitFor("到期日期：" + expiry.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")))
        waitFor("您已经是尊贵的会员")

        open("settings", "account")
        // 已同步 on the account page is awaited before asking the server, so the membership record
        // has reached it.
        waitFor("已同步")
        val userId = ViewModelProvider.getAccountViewModel(app).currentUser.value!!.userId
        // Reads the stub server's stored record directly over HTTP. The check matches substrings
        // of the raw JSON, and the body itself is the failure message.
        val saved = URL("$url/get-membership/$userId").readText()
        assertTrue(saved, saved.contains("\"isActive\":true") && saved.contains(expiry.toString()))
    }
}
