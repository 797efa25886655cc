package com.zalsalor.customer

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun logoutCustomer(
    api: CustomerAccountApi,
    onSignedOut: () -> Unit,
    data: MutableState<JSONObject?>,
    signedIn: MutableState<Boolean>
) {
    // If the logout call throws, the exception still propagates once the local state below is
    // cleared.
    try {
        api.call("logout", JSONObject())
    } finally {
        // The local session is cleared even when the server call fails.
        api.clear()
        data.value = null
        signedIn.value = false
        onSignedOut()
    }
}
