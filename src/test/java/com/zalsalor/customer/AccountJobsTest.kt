/*
 * Drives the whole app through MainActivity under Robolectric, against the server shared by all
 * tests, and follows the account lifecycle: the start screen's links, registration awaiting
 * approval, password sign-in, a session surviving recreation, and sign-out. Each test makes its
 * own account, so the tests share the server but no data. Session state is checked on screen and
 * through the token that CustomerAccountApi reads from preferences.
 */
package com.zalsalor.customer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensTheApp() {
        // Dumps the unmerged semantics tree to the test output, which shows what text or
        // description a failed lookup could have matched.
        println(rule.onRoot(useUnmergedTree = true).printToString())
        rule.onNodeWithContentDescription("ZalsaLor UserApp").assertIsDisplayed()
        rule.onNodeWithText("Customer Panel").assertIsDisplayed()
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        rule.onNodeWithText("Contact support").performClick()
        // Robolectric records started activities instead of launching them, so the intent's data
        // can be read back; each nextStartedActivity call takes the next one from the queue.
        assertEquals("mailto:support@customer-help.example", shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("More ZalsaLor apps").performClick()
        assertEquals("https://downloads.example/download-userapp.php", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test
    fun registrationWaitsForApproval() {
        // nanoTime keeps the email unique on the shared server, which refuses a second
        // registration of the same address with 409.
        val email = "new-${System.nanoTime()}@example.com"
        rule.onNodeWithText("Create customer account").performClick()
        rule.onNodeWithText("Full name").performTextInput("Ravi Kumar")
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password · at least 10 characters").performTextInput(PASSWORD)
        rule.onNodeWithText("Create account").performClick()
        rule.waitForText("Account created. The ZalsaLor team will approve it before you can sign in.")
        // Back in sign-in mode with the password cleared, and not signed in.
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        rule.onNodeWithText("Password").performTextInput(PASSWORD)
        // The right password still fails until the team approves; the server answers 403, and its
        // message is expected on screen.
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForText("Your account is waiting for the team's approval.")
        rule.onNodeWithText("Sign in").assertIsEnabled()
    }

    @Test
    fun signInWithTheRightPasswordOnly() {
        val email = Stub.account()
        rule.signIn(email, "wrong password")
        rule.waitForText("Wrong email or password.")
        // Still signed out, the password kept.
        rule.onNodeWithText("Sign in").assertIsEnabled()
        rule.signIn(email)
        rule.waitForText("Asha Rao")
        rule.onNodeWithText(email).assertIsDisplayed()
        // Sign-in stores the token in preferences, which a fresh CustomerAccountApi sees because
        // it opens the same preferences file.
        assertTrue(Stub.api().token().isNotBlank())
    }

    @Test
    fun staysSignedInOnTheNextStart() {
        rule.signIn(Stub.account())
        rule.waitForText("Asha Rao")
        // Recreation rebuilds the screen, so coming back signed in can only rest on the stored
        // token.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Asha Rao")
        rule.onNodeWithText("Sign out").assertIsDisplayed()
    }

    @Test
    fun onlyAnEndedSessionSignsOut() {
        rule.signIn(Stub.account())
        rule.waitForText("Asha Rao")
        rule.onNodeWithText("Requests").performClick()
        // A server that cannot be reached keeps the session.
        Stub.server.stop()
        try {
            rule.onNodeWithText("Refresh").performClick()
            rule.waitForText("Connection refused", substring = true)
        } finally {
            Stub.server.start()
        }
        rule.onNodeWithText("Refresh").assertIsDisplayed()
        // The server forgets the token: the next call's 401 clears it and signs out.
        runBlocking { Stub.api().call("logout") }
        rule.onNodeWithText("Refresh").performClick()
        rule.waitForText("Your session has ended. Please sign in again.")
        rule.onNodeWithText("Sign in").assertIsDisplayed()
        assertEquals("", Stub.api().token())
    }

    @Test
    fun signOutEndsTheSessionEvenWhenTheServerFails() {
        rule.signIn(Stub.account())
        rule.waitForText("Asha Rao")
        val token = Stub.api().token()
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText("Sign in")
        assertEquals("", Stub.api().token())
        // The server no longer takes the old token.
        Stub.api().store(token)
        // Once put back into preferences, the old token is refused, which shows that sign-out also
        // ended it on the server.
        assertTrue(runCatching { runBlocking { Stub.api().call("me") } }.isFailure)

        rule.signIn(Stub.account())
        rule.waitForText("Asha Rao")
        Stub.server.stop()
        try {
            rule.onNodeWithText("Sign out").performClick()
            rule.waitForText("Sign in")
        } finally {
            Stub.server.start()
        }
        assertEquals("", Stub.api().token())
    }
}
