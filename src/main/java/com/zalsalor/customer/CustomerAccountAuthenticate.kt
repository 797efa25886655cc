/*
 * Registers or signs in a customer through the account API, writing outcomes into caller-owned
 * Compose state. Registration ends early with a message; login stores the token, then loads the
 * profile via "me".
 */
package com.zalsalor.customer

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun authenticateCustomer(
    api: CustomerAccountApi,
    authOnly: Boolean,
    onAuthenticated: () -> Unit,
    register: MutableState<Boolean>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>,
    signedIn: MutableState<Boolean>,
    data: MutableState<JSONObject?>
) {
    if (register.value) {
        val registration = api.call("register", JSONObject()
            .put("name", name.value.trim())
            .put("email", email.value.trim())
            .put("password", password.value)
        )
        // Reached only after the register call returns; the form then drops back to login mode.
        register.value = false
        password.value = ""
        message.value = registration.optString(
            "message",
            "Registration submitted. Please wait for account approval before signing in."
        )
        return
    }
    val login = api.call("login", JSONObject()
        .put("email", email.value.trim())
        .put("password", password.value)
    )
    // getString throws when the token key is absent, so signedIn is then never set.
    api.store(login.getString("token"))
    password.value = ""
    signedIn.value = true
    data.value = api.call("me")
    if (authOnly) onAuthenticated()
}
