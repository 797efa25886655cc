/*
 * Submits a support or enquiry request to the account API, then reloads the profile, clears the
 * typed details, switches to the Requests section and shows the server's reply.
 */
package com.zalsalor.customer

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

private suspend fun addRequest(api: CustomerAccountApi, ticket: MutableState<Boolean>, service: MutableState<String>, city: MutableState<String>, details: MutableState<String>, requestKey: MutableState<String>, data: MutableState<JSONObject?>, section: MutableState<String>, message: MutableState<String?>) {
    // Kind is "support" when ticket is set, otherwise "enquiry"; the current request key is sent
    // with it.
    val response = api.call(
        "request_add",
        JSONObject()
            .put("kind", if (ticket.value) "support" else "enquiry")
            .put("service", service.value)
            .put("city", city.value)
            .put("details", details.value)
            .put("request_key", requestKey.value)
    )
    // The profile reload starts only after the add call returns.
    data.value = api.call("me")
    // A fresh key so the next submission is not treated as a repeat of this one
    requestKey.value = UUID.randomUUID().toString()
    details.value = ""
    section.value = "Requests"
    message.value = response.optString("message")
}
