/*
 * Loads the profile before invoking the callback, so data is already set when it runs.
 */
package com.zalsalor.customer

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun authenticate(api: CustomerAccountApi, onAuthenticated: () -> Unit, data: MutableState<JSONObject?>) {
    data.value = api.call("me")
    onAuthenticated()
}
