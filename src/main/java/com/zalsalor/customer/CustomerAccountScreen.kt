/*
 * Renders a customer account screen in Compose that shows one of three views: a sign-in or
 * registration form, a short checkpoint used when only authentication is wanted, or a panel with
 * four sections for overview, vehicles, new requests and request history. Every network call goes
 * through the local withWork helper. It sets the shared loading flag, clears the message and
 * launches the call in the composition's coroutine scope, and since the controls are disabled
 * while loading, only one call runs at a time. Each result replaces the account JSONObject, and
 * each section reads its own array or profile object from it. authenticateCustomer and
 * logoutCustomer get the MutableState holders themselves, so they can write the screen's state
 * directly.
 */
package com.zalsalor.customer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The seed parameters prefill the request form, and a non-blank seedDetails opens that form first.
 * With authOnly set, the screen never shows the panel: it calls onAuthenticated only after a
 * vehicles fetch succeeds.
 */
@Composable
fun CustomerAccountScreen(
    seedService: String = "parking",
    seedCity: String = "",
    seedDetails: String = "",
    authOnly: Boolean = false,
    onAuthenticated: () -> Unit = {},
    onSignedOut: () -> Unit = {}
) {
    val context = LocalContext.current.applicationContext
    val api = remember { CustomerAccountApi(context) }
    // signedIn starts from whether a token is already stored, and it uses plain remember, so after
    // recreation it is rebuilt from the token instead of being restored.
    val signedInState = remember { mutableStateOf(api.token().isNotBlank()) }
    var signedIn by signedInState
    // The holders are kept as named values because authenticateCustomer takes the MutableState
    // objects, not the delegated properties.
    val registerState = rememberSaveable { mutableStateOf(false) }
    var register by registerState
    val nameState = rememberSaveable { mutableStateOf("") }
    var name by nameState
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    // The password uses remember, not rememberSaveable, so it never goes into saved instance state
    // and is cleared on recreation.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Sections are matched as plain strings in the when below, and any value not listed there
    // falls through to the overview branch.
    var section by rememberSaveable { mutableStateOf(if (seedDetails.isNotBlank()) "New request" else "Overview") }
    var requestService by rememberSaveable { mutableStateOf(seedService.ifBlank { "parking" }) }
    var requestCity by rememberSaveable { mutableStateOf(seedCity) }
    var requestDetails by rememberSaveable { mutableStateOf(seedDetails) }
    var vehicleNumber by rememberSaveable { mutableStateOf("") }
    var vehicleType by rememberSaveable { mutableStateOf("4W") }
    var supportIssue by rememberSaveable { mutableStateOf(false) }
    // This reference goes out with each submission and is replaced only after a success, so a
    // retry after a failed send reuses the same value.
    var clientReference by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // Every fetch assigns a whole new object here, so the sections show only what the latest call
    // returned.
    val accountState = remember { mutableStateOf<JSONObject?>(null) }
    var account by accountState
    var loading by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val scope = rememberCoroutineScope()

    // Runs one account call at a time; a failure that left no session token signs the user out.
    fun withWork(block: suspend () -> Unit) {
        // A second tap while a call is running is dropped, not queued.
        if (loading) return
        loading = true
        message = ""
        scope.launch {
            // Leaving composition cancels the scope, and rethrowing the cancellation keeps it from
            // showing up as an error message.
            try { block() } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message = error.message ?: "Please try again."
                // The user is sent back to the form only if the failed call left no stored token;
                // other failures keep them signed in and just show the message.
                if (api.token().isBlank()) {
                    signedIn = false
                    onSignedOut()
                }
            } finally { loading = false }
        }
    }

    // The Unit key makes this run once each time the screen enters composition, and withWork
    // starts its own coroutine in the remembered scope.
    LaunchedEffect(Unit) {
        if (signedIn) withWork {
            account = api.vehicles()
            if (authOnly) onAuthenticated()
        }
    }

    Text(if (authOnly) "Welcome to ZalsaLor" else "Customer Panel", style = MaterialTheme.typography.headlineMedium)
    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())

    // This branch returns early, so nothing below it is composed while signed out.
    if (!signedIn) {
        Text(if (register) "Create your customer account · approval required" else "Sign in to manage your vehicles and requests.")
        // Each field drops characters past its cap instead of showing an error, for example
        // anything past 80 in the name.
        if (register) OutlinedTextField(name, { name = it.take(80) }, label = { Text("Full name") }, modifier = Modifier.fillMaxWidth(), enabled = !loading)
        OutlinedTextField(email, { email = it.take(190) }, singleLine = true, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), enabled = !loading, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password, { password = it.take(128) }, singleLine = true, label = { Text(if (register) "Password · at least 10 characters" else "Password") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), enabled = !loading, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // The name counts only in register mode: with email and password filled and the name
        // blank, the button is enabled for sign-in but disabled for registration.
        val formOk = email.isNotBlank() && password.isNotBlank() && (!register || name.isNotBlank())
        Button(onClick = {
            withWork {
                authenticateCustomer(api, authOnly, onAuthenticated, registerState, nameState, emailState, passwordState, messageState, signedInState, accountState)
            }
        }, enabled = formOk && !loading, modifier = Modifier.fillMaxWidth()) {
            Text(if (register) "Create account" else "Sign in")
        }
        // Switching modes keeps the email and password already typed.
        TextButton(onClick = { register = !register }, enabled = !loading) { Text(if (register) "Already have an account? Sign in" else "Create customer account") }
        Text("Email and vehicle ownership verification are not yet available. For account recovery, email support@customer-help.example.", style = MaterialTheme.typography.bodySmall)

        // The handler is read here because composition locals can't be read inside the onClick
        // lambdas.
        val uriHandler = LocalUriHandler.current

        // openUri throws when no app can handle the URI, and runCatching turns that into a message
        // the user can read.
        TextButton(onClick = {
            runCatching { uriHandler.openUri("mailto:support@customer-help.example") }
                .onFailure { message = "Email support@customer-help.example" }
        }) { Text("Contact support") }
        TextButton(onClick = {
            runCatching { uriHandler.openUri("https://downloads.example/download-userapp.php") }
                .onFailure { message = "Visit downloads.example for the latest app." }
        }) { Text("More ZalsaLor apps") }
        return
    }

    // The screen stays here when the first fetch failed but the token survived. Retry takes the
    // same fetch-then-callback path as the LaunchedEffect.
    if (authOnly) {
        Text("Checking your account…")
        TextButton(onClick = { withWork { account = api.vehicles(); onAuthenticated() } }, enabled = !loading) { Text("Retry") }
        // Cancel clears the stored session on the device and signs out at once, outside withWork
        // and with no server call shown.
        TextButton(onClick = { api.clear(); signedIn = false; onSignedOut() }, enabled = !loading) { Text("Cancel") }
        return
    }

    // The chips lock while loading, but a finished call can still change section itself, as a
    // successful submission does.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("Overview", "Vehicles", "New request", "Requests").forEach { option ->
            FilterChip(section == option, { section = option }, label = { Text(option) }, enabled = !loading)
        }
    }

    when (section) {
        "New request" -> {
            Text("New service request", style = MaterialTheme.typography.titleLarge)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                ServiceCatalog.services.forEach { service ->
                    FilterChip(requestService == service.id, { requestService = service.id }, label = { Text(service.title) }, enabled = !loading)
                }
            }
            Row {
                Checkbox(supportIssue, { supportIssue = it }, enabled = !loading)
                Text("This is a support issue", Modifier.padding(top = 12.dp))
            }
            OutlinedTextField(requestCity, { requestCity = it.take(100) }, label = { Text("City") }, modifier = Modifier.fillMaxWidth(), enabled = !loading)
            OutlinedTextField(requestDetails, { requestDetails = it.take(3000) }, label = { Text("Vehicle details and needs") }, minLines = 3, modifier = Modifier.fillMaxWidth(), enabled = !loading)
            // Details are always required, and the city only for non-support requests: with
            // supportIssue checked, a blank city and details "flat tyre", the button is enabled.
            Button(onClick = {
                withWork {
                    val id = api.submitRequest(requestService, requestCity, requestDetails, clientReference, if (supportIssue) "support" else "service")
                    message = "Request #$id sent for team review."
                    // A fresh reference is made only after the submission succeeded, because an
                    // exception skips this line.
                    clientReference = UUID.randomUUID().toString()
                    // The refreshed object from vehicles() is what the Requests section then reads
                    // its "requests" array from.
                    account = api.vehicles()
                    section = "Requests"
                }
            }, enabled = !loading && requestDetails.isNotBlank() && (supportIssue || requestCity.isNotBlank()), modifier = Modifier.fillMaxWidth()) { Text("Send for team review") }
            Text("Requests are for team review. They are not confirmed bookings or payments.", style = MaterialTheme.typography.bodySmall)
        }
        "Requests" -> {
            Text("My requests", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { withWork { account = api.requests() } }, enabled = !loading) { Text("Refresh") }
            // optJSONArray returns null for a missing or non-array key, and that is shown the same
            // as an empty list.
            val requests = account?.optJSONArray("requests")
            if (requests == null || requests.length() == 0) Text("No requests yet.")
            // When requests is null the loop runs zero times, so the !! below is never reached
            // with null.
            for (index in 0 until (requests?.length() ?: 0)) {
                val item = requests!!.getJSONObject(index)
                OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("#${item.optInt("id")} · ${item.optString("service")}", style = MaterialTheme.typography.titleMedium)
                    // Underscores become spaces for display, so "in_review" reads "in review".
                    Text(item.optString("status").replace('_', ' '), color = MaterialTheme.colorScheme.primary)
                    Text(item.optString("details"))
                    // optString turns a JSON null into the text "null", so that text is filtered
                    // out along with blanks.
                    item.optString("admin_note", "").takeIf { it.isNotBlank() && it != "null" }?.let { Text("Team update: $it") }
                } }
            }
        }
        "Vehicles" -> {
            Text("My vehicles", style = MaterialTheme.typography.titleLarge)
            val vehicles = account?.optJSONArray("vehicles")
            if (vehicles == null || vehicles.length() == 0) Text("No saved vehicles.")
            // When the array is null the list is built with size zero, so the !! inside is never
            // called.
            CustomerVehiclesTable(List(vehicles?.length() ?: 0) { vehicles!!.getJSONObject(it) }, loading, onRemove = { vehicle ->
                withWork {
                    // After archiving, the list is fetched again so the removed vehicle disappears
                    // from the table.
                    api.archiveVehicle(vehicle.optInt("id"))
                    account = api.vehicles()
                }
            }, onAction = { vehicle, service ->
                // A service picked from a vehicle's menu opens the request form for that vehicle.
                requestService = service
                requestDetails = "${vehicle.optString("number")} · ${vehicle.optString("type")}"
                section = "New request"
            })
            // Input is uppercased before the 20-character cap is applied.
            OutlinedTextField(vehicleNumber, { vehicleNumber = it.uppercase().take(20) }, label = { Text("Vehicle number") }, modifier = Modifier.fillMaxWidth(), enabled = !loading)
            CustomerVehicleTypePicker(vehicleType, loading) { vehicleType = it }
            // The number field is cleared and the returned text shown only if both calls succeed,
            // since an exception skips the rest of the block.
            Button(onClick = { withWork { val saved = api.addVehicle(vehicleNumber, vehicleType); vehicleNumber = ""; account = api.vehicles(); message = saved } }, enabled = !loading && vehicleNumber.isNotBlank()) { Text("Add to my account") }
            Text("Self-declared vehicles do not grant access to past parking records.", style = MaterialTheme.typography.bodySmall)
        }
        else -> {
            // Without a profile object, both lines show empty text.
            Text(account?.optJSONObject("profile")?.optString("name").orEmpty(), style = MaterialTheme.typography.titleLarge)
            Text(account?.optJSONObject("profile")?.optString("email").orEmpty())
            Text("One account for all ZalsaLor services. Vehicles and requests sync with the website Customer Panel.")
            Text("Email unverified · Account recovery via support", style = MaterialTheme.typography.bodySmall)
            Button(onClick = { section = "New request" }, enabled = !loading) { Text("Create service request") }
            // Sign-out runs through withWork, so it shares the loading guard and the error
            // handling with every other call.
            TextButton(onClick = { withWork { logoutCustomer(api, onSignedOut, accountState, signedInState) } }, enabled = !loading) { Text("Sign out") }
        }
    }
}
