/*
 * Hosts CustomerAccountScreen on its own with createComposeRule, not inside MainActivity, and
 * checks the parameters a caller passes. The order-0 rule registers ComponentActivity with
 * Robolectric's package manager before the compose rule launches it. The callbacks only bump the
 * counters authenticated and signedOut, which the tests wait on or assert. storeTokenOf signs in
 * through the API directly, so a test can start already signed in.
 */
package com.zalsalor.customer

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The parameters a caller of CustomerAccountScreen sets.
@RunWith(RobolectricTestRunner::class)
class CustomerAccountScreenTest {
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // createComposeRule launches a bare ComponentActivity, and Robolectric can start it
            // only once the package manager knows it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    private var authenticated = 0
    private var signedOut = 0

    // Laid out as a caller would: in a Column.
    private fun show(content: @Composable () -> Unit) = rule.setContent { Column { content() } }

    /**
     * A new API object is used each time; all of them share one preferences file, so the screen
     * finds this token when it starts.
     */
    private fun storeTokenOf(email: String) = Stub.api().store(runBlocking {
        Stub.api().call("login", JSONObject().put("email", email).put("password", PASSWORD))
    }.getString("token"))

    @Test
    fun authOnlySignInCallsOnAuthenticated() {
        show { CustomerAccountScreen(authOnly = true, onAuthenticated = { authenticated++ }) }
        rule.onNodeWithText("Welcome to ZalsaLor").assertIsDisplayed()
        rule.signIn(Stub.account())
        // waitUntil polls for up to 10 000 ms, which leaves time for the sign-in request to finish
        // on the IO dispatcher.
        rule.waitUntil(10_000) { authenticated == 1 }
    }

    @Test
    fun authOnlyWithAStoredTokenChecksTheAccount() {
        storeTokenOf(Stub.account())
        show { CustomerAccountScreen(authOnly = true, onAuthenticated = { authenticated++ }, onSignedOut = { signedOut++ }) }
        // With a stored token the screen is expected to check it against the server first instead
        // of showing the sign-in form.
        rule.onNodeWithText("Checking your account…").assertIsDisplayed()
        rule.waitUntil(10_000) { authenticated == 1 }
        // Retry runs the check again, so the callback fires a second time. Cancel is expected to
        // sign out: it calls onSignedOut once and clears the stored token.
        rule.onNodeWithText("Retry").performClick()
        rule.waitUntil(10_000) { authenticated == 2 }
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForText("Sign in")
        assertEquals(1, signedOut)
        assertEquals("", Stub.api().token())
    }

    @Test
    fun seedDetailsOpenAPrefilledRequestAndSignOutCallsOnSignedOut() {
        storeTokenOf(Stub.account())
        show { CustomerAccountScreen(seedService = "challan", seedCity = "Pune", seedDetails = "Help with a challan", onSignedOut = { signedOut++ }) }
        rule.onNodeWithText("New service request").assertIsDisplayed()
        rule.onNodeWithText("Challan").assertIsSelected()
        rule.onNodeWithText("Pune").assertIsDisplayed()
        rule.onNodeWithText("Help with a challan").assertIsDisplayed()
        // Overview becomes enabled only once the account has loaded, so the click waits for that.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Overview") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Overview").performClick()
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText("Sign in")
        assertEquals(1, signedOut)
    }

    @Test
    fun aLinkThatCannotOpenShowsTheFallback() {
        val failing = object : UriHandler {
            // Every link open throws, as on a device with no app for the link, so the screen has
            // to show its text fallback instead.
            override fun openUri(uri: String) = throw ActivityNotFoundException(uri)
        }
        show { CompositionLocalProvider(LocalUriHandler provides failing) { CustomerAccountScreen() } }
        rule.onNodeWithText("Contact support").performClick()
        rule.onNodeWithText("Email support@customer-help.example").assertIsDisplayed()
        rule.onNodeWithText("More ZalsaLor apps").performClick()
        rule.onNodeWithText("Visit downloads.example for the latest app.").assertIsDisplayed()
    }
}
