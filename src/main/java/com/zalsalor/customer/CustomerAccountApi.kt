/*
 * Every server action goes through call. It runs on the IO dispatcher, posts the JSON body to the
 * configured server address with the action name appended, and returns the parsed reply, read from
 * the normal stream or the error stream. The other methods only build request bodies and pick
 * fields out of replies: addVehicle returns the server's message and submitRequest the new id.
 * store has to run after a sign-in so that later calls carry the token.
 */
package com.zalsalor.customer

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The customer account server's client. The session token is kept in SharedPreferences and sent
 * with every call; a reply of 401 means the server no longer knows it, so it is cleared.
 */
class CustomerAccountApi(context: Context) {
    private val prefs = context.getSharedPreferences("customer_account", Context.MODE_PRIVATE)
    private val server = context.getString(R.string.customer_server)

    /**
     * A missing token reads as an empty string, so call then sends a bare "Bearer " header.
     */
    fun token(): String = prefs.getString("token", null).orEmpty()

    fun store(token: String) = prefs.edit().putString("token", token).apply()

    fun clear() = prefs.edit().remove("token").apply()

    // Sends the action with its JSON body; a failed reply throws with the server's message.
    suspend fun call(action: String, body: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(server + action).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${token()}")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // From 400 up the body comes on the error stream. A body that is absent or not JSON
            // becomes an empty object, so the thrown message falls back to naming the status, e.g.
            // "The server answered 500."
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val reply = runCatching { JSONObject(stream.bufferedReader().use { it.readText() }) }.getOrDefault(JSONObject())
            // The token is cleared before the throw, so a 401 both drops the stored session and
            // still reaches the caller as an IOException.
            if (status == 401) clear()
            if (status !in 200..299) throw IOException(reply.optString("message", "The server answered $status."))
            reply
        } finally {
            connection.disconnect()
        }
    }

    // Both reload the whole account, which holds the profile, vehicles and requests.
    suspend fun vehicles(): JSONObject = call("me")

    suspend fun requests(): JSONObject = call("me")

    suspend fun addVehicle(number: String, type: String): String =
        call("vehicle_add", JSONObject().put("number", number).put("type", type)).optString("message")

    suspend fun archiveVehicle(id: Int) {
        call("vehicle_remove", JSONObject().put("id", id))
    }

    suspend fun submitRequest(service: String, city: String, details: String, reference: String, kind: String): Int =
        call("request_add", JSONObject()
            .put("kind", kind)
            .put("service", service)
            .put("city", city)
            .put("details", details)
            .put("request_key", reference)
        ).getInt("id")
}
