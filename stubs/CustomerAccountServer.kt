// A small working stand-in for the ZalsaLor customer account server, which cannot be had here.
// Accounts, tokens, vehicles and requests are kept in memory. Each action is a POST to /<action>
// with a JSON body and the session token as "Authorization: Bearer <token>"; every reply is JSON,
// and a failure carries a "message". The "team" action does the team's side off the app:
// {"approve": email} approves a new account, {"request": id, "status": s, "note": n} updates a
// request.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID

class CustomerAccountServer(private val port: Int) {
    private class Failure(val status: Int, message: String) : Exception(message)

    private class Account(val name: String, val email: String, val password: String) {
        var approved = false
        val vehicles = mutableListOf<JSONObject>()
        val requests = mutableListOf<JSONObject>()
    }

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private var lastId = 0
    private var server: HttpServer? = null

    // Stopping keeps the accounts, so a test can make the server unreachable for a while.
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> answer(exchange) }
            start()
        }
    }

    fun stop() = server?.stop(0)

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        var status = 200
        val reply = try {
            val body = exchange.requestBody.bufferedReader().readText().ifBlank { "{}" }
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            handle(exchange.requestURI.path.trim('/'), JSONObject(body), token)
        } catch (failure: Failure) {
            status = failure.status
            JSONObject().put("message", failure.message)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        // Each connection is closed after its reply, so a stop leaves none open that would hang.
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(action: String, body: JSONObject, token: String): JSONObject = when (action) {
        "register" -> {
            val email = body.optString("email").lowercase()
            if (body.optString("password").length < 10) throw Failure(400, "The password needs at least 10 characters.")
            if (email in accounts) throw Failure(409, "An account with this email already exists.")
            accounts[email] = Account(body.optString("name"), email, body.optString("password"))
            JSONObject().put("message", "Account created. The ZalsaLor team will approve it before you can sign in.")
        }
        "login" -> {
            val account = accounts[body.optString("email").lowercase()]
            if (account == null || account.password != body.optString("password")) throw Failure(401, "Wrong email or password.")
            if (!account.approved) throw Failure(403, "Your account is waiting for the team's approval.")
            JSONObject().put("token", UUID.randomUUID().toString().also { tokens[it] = account })
        }
        "team" -> {
            if (body.has("approve")) {
                accounts[body.getString("approve").lowercase()]?.approved = true
            } else {
                accounts.values.flatMap { it.requests }.find { it.getInt("id") == body.optInt("request") }
                    ?.put("status", body.getString("status"))?.put("admin_note", body.opt("note") ?: JSONObject.NULL)
            }
            JSONObject().put("message", "Done.")
        }
        else -> signedIn(action, body, token, tokens[token] ?: throw Failure(401, "Your session has ended. Please sign in again."))
    }

    private fun signedIn(action: String, body: JSONObject, token: String, account: Account): JSONObject = when (action) {
        "logout" -> {
            tokens.remove(token)
            JSONObject().put("message", "Signed out.")
        }
        "me" -> JSONObject()
            .put("profile", JSONObject().put("name", account.name).put("email", account.email))
            .put("vehicles", JSONArray(account.vehicles.filter { !it.optBoolean("archived") }))
            .put("requests", JSONArray(account.requests))
        "vehicle_add" -> {
            account.vehicles += JSONObject().put("id", ++lastId).put("number", body.optString("number")).put("type", body.optString("type"))
            JSONObject().put("message", "Vehicle ${body.optString("number")} saved.")
        }
        "vehicle_remove" -> {
            account.vehicles.find { it.getInt("id") == body.optInt("id") }?.put("archived", true)
            JSONObject().put("message", "Vehicle removed.")
        }
        "request_add" -> {
            // A repeated request_key is the same request, not a second one.
            val request = account.requests.find { it.getString("request_key") == body.optString("request_key") }
                ?: JSONObject().put("id", ++lastId).put("status", "pending_review").put("admin_note", JSONObject.NULL)
                    .put("kind", body.optString("kind")).put("service", body.optString("service")).put("city", body.optString("city"))
                    .put("details", body.optString("details")).put("request_key", body.optString("request_key"))
                    .also { account.requests += it }
            JSONObject().put("id", request.getInt("id")).put("message", "Request received.")
        }
        else -> throw Failure(404, "Unknown action $action.")
    }
}

// Starts the stub on the port given (8765, the app's server address, by default) until stopped.
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    CustomerAccountServer(port).start()
    println("Customer account stub listening on http://127.0.0.1:$port/")
}
