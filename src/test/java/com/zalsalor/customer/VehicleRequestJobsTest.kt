/*
 * Exercises vehicles and service requests in the full app; the @Before method signs each test in
 * with a fresh approved account. Actions happen on screen, and results are checked both there and
 * by reading the whole account back through CustomerAccountApi. Stub.team updates a request as the
 * team would, and a Refresh then shows the change.
 */
package com.zalsalor.customer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleRequestJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun signIn() {
        rule.signIn(Stub.account())
        rule.waitForText("Asha Rao")
    }

    private fun addVehicle(number: String) {
        rule.onNodeWithText("Vehicles").performClick()
        // With the number field still empty, the add button is expected to be disabled.
        rule.onNodeWithText("Add to my account").assertIsNotEnabled()
        rule.onNodeWithText("Vehicle number").performTextInput(number)
        rule.onNodeWithText("Add to my account").performClick()
    }

    // Once sent, the screen moves to Requests and shows the new request's id.
    private fun requestIdShown(): Int {
        rule.waitForText("My requests")
        val shown = rule.onAllNodesWithText("sent for team review.", substring = true).fetchSemanticsNodes().single()
        // The id is read from the node's semantics config by taking the digits after "#", so "#12"
        // gives 12; single() also fails if more than one confirmation is shown.
        return Regex("#(\\d+)").find(shown.config.toString())!!.groupValues[1].toInt()
    }

    @Test
    fun addAndRemoveAVehicle() {
        rule.onNodeWithText("Vehicles").performClick()
        rule.onNodeWithText("2W").performClick()
        rule.onNodeWithText("Two wheeler").assertIsDisplayed()
        // The number is entered in lower case and expected back in upper case; the server echoes
        // whatever number it gets, so the screen must convert it before sending.
        addVehicle("ka01ab1234")
        rule.waitForText("Vehicle KA01AB1234 saved.")
        rule.onNodeWithText("Vehicle").assertIsDisplayed()
        rule.onNodeWithText("KA01AB1234").assertIsDisplayed()
        assertEquals(2, rule.onAllNodesWithText("2W").fetchSemanticsNodes().size)
        rule.onNodeWithText("Remove").performClick()
        rule.waitForText("No saved vehicles.")
        // The server only marks a removed vehicle archived, and the account reply leaves archived
        // vehicles out, so the list comes back empty.
        assertEquals(0, runBlocking { Stub.api().vehicles() }.getJSONArray("vehicles").length())
    }

    @Test
    fun aVehicleMenuOpensARequestForIt() {
        addVehicle("MH12XY9")
        rule.waitForText("Vehicle MH12XY9 saved.")
        rule.onNodeWithText("MH12XY9").performClick()
        // The vehicle's menu is expected to offer every service in ServiceCatalog; the count of
        // titles shown must equal the catalog size.
        assertEquals(ServiceCatalog.services.size, ServiceCatalog.services.count { rule.onAllNodesWithText(it.title).fetchSemanticsNodes().isNotEmpty() })
        rule.onNodeWithText("Insurance").performClick()
        rule.onNodeWithText("New service request").assertIsDisplayed()
        rule.onNodeWithText("Insurance").assertIsSelected()
        // No type was picked in this test, so the vehicle is expected with 4W.
        rule.onNodeWithText("MH12XY9 · 4W").assertIsDisplayed()
    }

    @Test
    fun sendARequestAndFollowIt() {
        rule.onNodeWithText("New request").performClick()
        rule.onNodeWithText("Challan").performClick()
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Vehicle details and needs").performTextInput("Help with a challan")
        rule.onNodeWithText("Send for team review").performClick()
        val id = requestIdShown()
        rule.onNodeWithText("#$id · challan").assertIsDisplayed()
        rule.onNodeWithText("pending review").assertIsDisplayed()
        rule.onNodeWithText("Help with a challan").assertIsDisplayed()
        // A JSON null note shows no team update.
        assertEquals(0, rule.onAllNodesWithText("Team update", substring = true).fetchSemanticsNodes().size)
        assertEquals("support", runBlocking { Stub.api().requests() }.getJSONArray("requests").getJSONObject(0).getString("kind"))

        Stub.team(JSONObject().put("request", id).put("status", "in_progress").put("note", "We called you."))
        rule.onNodeWithText("Refresh").performClick()
        rule.waitForText("Team update: We called you.")
        rule.onNodeWithText("in progress").assertIsDisplayed()
    }

    @Test
    fun aNewRequestGetsANewKeyOnlyAfterSuccess() {
        rule.onNodeWithText("New request").performClick()
        rule.onNodeWithText("City").performTextInput("Pune")
        rule.onNodeWithText("Vehicle details and needs").performTextInput("Monthly pass")
        rule.onNodeWithText("Send for team review").performClick()
        val first = requestIdShown()
        rule.onNodeWithText("New request").performClick()
        rule.onNodeWithText("Vehicle details and needs").performTextInput("Monthly pass")
        // The button must be enabled right after the first request succeeds, and the second send
        // must get a new id, so the request key is renewed only after success; the server treats a
        // repeated key as the same request.
        rule.onNodeWithText("Send for team review").assertIsEnabled().performClick()
        assertNotEquals(first, requestIdShown())
        assertEquals(2, runBlocking { Stub.api().requests() }.getJSONArray("requests").length())
    }
}
