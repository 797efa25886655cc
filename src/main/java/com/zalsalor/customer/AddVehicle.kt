/*
 * Saves a vehicle, clears the number field, reloads the profile and reports success; if a call
 * throws, the later steps do not run.
 */
package com.zalsalor.customer

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun addVehicle(api: CustomerAccountApi, number: MutableState<String>, type: MutableState<String>, data: MutableState<JSONObject?>, message: MutableState<String?>) {
    api.call("vehicle_add", JSONObject().put("number", number.value).put("type", type.value))
    number.value = ""
    data.value = api.call("me")
    message.value = "Vehicle saved."
}
