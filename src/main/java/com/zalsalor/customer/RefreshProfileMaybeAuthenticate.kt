/*
 * Reloads the profile, then calls onAuthenticated only when authOnly is true.
 */
package com.zalsalor.customer

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshProfile(api: CustomerAccountApi, authOnly: Boolean, onAuthenticated: () -> Unit, data: MutableState<JSONObject?>) {
    data.value = api.call("me")
    if (authOnly) onAuthenticated()
}
