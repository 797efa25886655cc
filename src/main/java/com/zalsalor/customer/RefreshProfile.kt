/*
 * Replaces the held profile data with a fresh result of the "me" call.
 */
package com.zalsalor.customer

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshProfile(api: CustomerAccountApi, data: MutableState<JSONObject?>) {
    data.value = api.call("me")
}
