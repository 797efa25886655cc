/*
 * Removes a vehicle by the integer id read from its JSON, then reloads the profile; getInt throws
 * if that id is missing.
 */
package com.zalsalor.customer

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun removeVehicle(api: CustomerAccountApi, vehicle: JSONObject, data: MutableState<JSONObject?>) {
    api.call("vehicle_remove", JSONObject().put("id", vehicle.getInt("id")))
    data.value = api.call("me")
}
