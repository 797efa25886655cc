/*
 * Holds what every test shares: one server, started when Stub is first used; a fresh
 * CustomerAccountApi over the test application's preferences; and helpers that make an approved
 * account or act as the team. The ComposeTestRule extensions wait up to ten seconds for text and
 * fill in the sign-in form.
 */
package com.zalsalor.customer

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import stubs.CustomerAccountServer
import java.util.UUID

const val PASSWORD = "correct horse"

// The stub server from stubs/ at the app's server address, shared by every test; each test makes
// accounts of its own.
object Stub {
    /**
     * Nothing here stops it, so a test that stops the server must start it again.
     */
    val server = CustomerAccountServer(8765).apply { start() }

    fun api() = CustomerAccountApi(ApplicationProvider.getApplicationContext())

    // A new account that the team has approved; returns its email.
    fun account(): String {
        val email = "customer-${UUID.randomUUID()}@example.com"
        runBlocking { api().call("register", JSONObject().put("name", "Asha Rao").put("email", email).put("password", PASSWORD)) }
        team(JSONObject().put("approve", email))
        return email
    }

    fun team(body: JSONObject): JSONObject = runBlocking { api().call("team", body) }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.signIn(email: String, password: String = PASSWORD) {
    // Replacement rather than input, so a second attempt overwrites the earlier email and
    // password.
    onNodeWithText("Email").performTextReplacement(email)
    onNodeWithText("Password").performTextReplacement(password)
    onNodeWithText("Sign in").performClick()
}
