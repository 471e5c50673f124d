/*
 * Builds the app's only Compose screen: a daemon status card, a list of stored registrations each
 * with its own status and a remove action, a battery-optimization prompt, and an overflow menu
 * that opens dialogs for registering a receiving app, viewing the log and showing version info.
 * All screen state lives in remembered holders inside IrisScreen. After each change the list is
 * read back from IrisConfig, and a coroutine then updates delivery and refreshes the per-package
 * statuses. Registration goes over HTTP: RegisterAppDialog runs registerDevice on the IO
 * dispatcher, and only a non-null token leads to saving the server URL and calling back so the
 * parent stores the registration. The log dialog reads and clears IrisLog and hands its text to a
 * share chooser, while the info dialog only opens links in an external viewer.
 */
package de.bellevan.iris

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Hosts IrisScreen inside MaterialTheme. IrisScreen is a member function so that its battery
 * button can call the private requestBatteryOptimizationExemption, which uses the activity's own
 * getSystemService, packageName and startActivity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                IrisScreen()
            }
        }
    }

    /**
     * Keeps its state in remember-ed MutableState holders, so values survive recomposition but are
     * rebuilt from scratch if the activity is recreated. Daemon status starts as unavailable and
     * the status map starts empty, so every entry reads "Stopped" until irisScreenStartup or an
     * add or remove action fills them in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun IrisScreen() {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // The registrations are read once here so the list is filled on the first frame. The
        // effect below reads them again after the permission request and every 3 s.
        val registrations = remember { mutableStateOf(IrisConfig.getRegistrations(context)) }
        // Maps a package name to a connected flag. A package missing from the map reads as
        // Stopped, because the list compares the lookup result with true.
        val appConnectionStatuses = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
        // Starts as not available, so the card shows "Stopped" on the first frame whatever the
        // daemon's real state is.
        val daemonStatus = remember { mutableStateOf(DaemonStatus(false)) }
        // Read once when first composed. No code in this file writes it again, so whether the
        // battery button goes away after the settings screen returns depends on irisScreenStartup,
        // which receives this holder.
        val batteryOptimizationExempt = remember { mutableStateOf(isBatteryExempt(context)) }
        // Each dialog flag is set by its menu item and cleared by that dialog's onDismiss. Each
        // menu item closes the menu before raising its flag.
        val showOverflowMenu = remember { mutableStateOf(false) }
        val showRegisterAppDialog = remember { mutableStateOf(false) }
        val showLogDialog = remember { mutableStateOf(false) }
        val showInfoDialog = remember { mutableStateOf(false) }

        // The result callback is empty, so granting or refusing the permission changes nothing on
        // this screen directly. The launcher is only passed to irisScreenStartup.
        val notificationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { }
        )

        // Keyed on Unit, so it runs once when IrisScreen enters composition and is cancelled when
        // it leaves. The two calls run in sequence in one coroutine, so irisScreenStartup begins
        // only after irisDeliveryInIo has returned.
        LaunchedEffect(Unit) {
            irisDeliveryInIo(context)
            irisScreenStartup(
                context,
                notificationPermissionLauncher,
                registrations,
                daemonStatus,
                appConnectionStatuses,
                batteryOptimizationExempt,
            )
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Iris") },
                    actions = {
                        Box {
                            // The Box holds both the icon button and the menu, so the DropdownMenu
                            // opens anchored to the icon.
                            IconButton(onClick = { showOverflowMenu.value = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "Menu")
                            }
                            DropdownMenu(
                                expanded = showOverflowMenu.value,
                                onDismissRequest = { showOverflowMenu.value = false }
                            ) {
                                DropdownMenuItem(
                                    text = { Text("Register new app") },
                                    onClick = {
                                        showOverflowMenu.value = false
                                        showRegisterAppDialog.value = true
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("Log") },
                                    onClick = {
                                        showOverflowMenu.value = false
                                        showLogDialog.value = true
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("Info") },
                                    onClick = {
                                        showOverflowMenu.value = false
                                        showInfoDialog.value = true
                                    }
                                )
                            }
                        }
                    }
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                Text("Daemon reachability", style = MaterialTheme.typography.titleMedium)
                OutlinedCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // Only the available flag of DaemonStatus is read here, and it picks both
                        // the word and the color.
                        Text(
                            text = if (daemonStatus.value.available) "Running" else "Stopped",
                            style = MaterialTheme.typography.bodyLarge,
                            color = if (daemonStatus.value.available) connectedColor else disconnectedColor
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                Text("Registered Lethe apps", style = MaterialTheme.typography.titleMedium)

                // weight(1f) gives the list only the height left over in the Column, so a long
                // list scrolls inside that space and the battery button below it stays on screen.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    items(registrations.value) { reg ->
                        val status = appConnectionStatuses.value[reg.packageName] == true
                        // Example: a registration whose package maps to false, or that is absent
                        // from the map, shows a red "Stopped".
                        val statusText = if (status) "Running" else "Stopped"
                        val statusColor = if (status) connectedColor else disconnectedColor

                        OutlinedCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(reg.packageName, style = MaterialTheme.typography.bodyLarge)
                                Text(statusText, style = MaterialTheme.typography.bodySmall, color = statusColor)
                                // After removing, the list is read back from IrisConfig rather
                                // than edited in place, so it matches what is stored. Delivery
                                // follows (stopped when none is left), then the statuses are reloaded
                                // in the background.
                                TextButton(
                                    onClick = {
                                        IrisConfig.removeRegistration(context, reg.packageName)
                                        registrations.value = IrisConfig.getRegistrations(context)
                                        scope.launch {
                                            // The check uses the list just read back. Removing the
                                            // last registration calls IrisDelivery.stop, any other
                                            // removal calls irisDeliveryInIo again, and the status
                                            // fetch starts only after that call returns.
                                            if (registrations.value.isEmpty()) IrisDelivery.stop(context) else irisDeliveryInIo(context)
                                            appConnectionStatuses.value = IrisStatus.appConnectionStatus(context)
                                        }
                                    }
                                ) { Text("Remove") }
                            }
                        }
                    }
                }

                // Shown only while the exemption flag is false. The handler returns early on its
                // own if the system already reports the exemption.
                if (!batteryOptimizationExempt.value) {
                    TextButton(onClick = { requestBatteryOptimizationExemption() }) {
                        Text("Disable battery optimization for Iris")
                    }
                }
            }
        }

        // On success the registration is stored, the list is read back, delivery and statuses are
        // refreshed, and the dialog is closed. The refresh runs in the screen's scope, not the
        // dialog's, so it still finishes after the dialog has left composition.
        if (showRegisterAppDialog.value) {
            RegisterAppDialog(
                onDismiss = { showRegisterAppDialog.value = false },
                onRegistered = { packageName, token ->
                    IrisConfig.upsertRegistration(context, packageName, token)
                    registrations.value = IrisConfig.getRegistrations(context)
                    scope.launch {
                        irisDeliveryInIo(context)
                        appConnectionStatuses.value = IrisStatus.appConnectionStatus(context)
                    }
                    showRegisterAppDialog.value = false
                }
            )
        }

        if (showLogDialog.value) {
            LogDialog(onDismiss = { showLogDialog.value = false })
        }

        if (showInfoDialog.value) {
            InfoDialog(onDismiss = { showInfoDialog.value = false })
        }
    }

    /**
     * A null PowerManager does not stop the request: the comparison with true fails and the system
     * prompt is still launched. The package: URI names this app as the target of the exemption
     * request.
     */
    private fun requestBatteryOptimizationExemption() {
        val powerManager = getSystemService(PowerManager::class.java)
        if (powerManager?.isIgnoringBatteryOptimizations(packageName) == true) {
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }
}


/**
 * Shared colors for the connected and disconnected states. They are used by the daemon card, the
 * list entries and the warning text in the register dialog.
 */
private val connectedColor = Color(0xFF2E7D32)
private val disconnectedColor = Color(0xFFC62828)
/**
 * A single OkHttp client is reused by every registration attempt, so its connection pool and
 * dispatcher are shared rather than built per click.
 */
private val registerHttpClient = OkHttpClient()

@Composable
private fun AppStatusRow(label: String, connected: Boolean, onOpen: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        StatusIcon(connected)
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        IconButton(onClick = onOpen) {
            Icon(Icons.Filled.OpenInNew, contentDescription = "Öffnen")
        }
    }
}

@Composable
private fun StatusIcon(connected: Boolean) {
    Icon(
        imageVector = if (connected) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
        contentDescription = if (connected) "OK" else "Nicht verbunden",
        tint = if (connected) connectedColor else disconnectedColor,
    )
}

/** True if this package is installed and visible to us. */
private fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (_: PackageManager.NameNotFoundException) {
    false
}

/** Lethe Messenger connects to Iris Push on its own and needs no registration here. */
private const val SELF_CONNECTING_LETHE_PACKAGE = "com.Lethe.app"

/**
 * A missing PowerManager counts as not exempt, so the screen keeps offering the battery button in
 * that case.
 */
internal fun isBatteryExempt(context: Context): Boolean {
    val pm = context.getSystemService(PowerManager::class.java) ?: return false
    return pm.isIgnoringBatteryOptimizations(context.packageName)
}

/**
 * Allows one registration attempt at a time: the confirm button needs a non-blank URL and package
 * name, no request in flight and no match with the self-connecting package. The typed URL is saved
 * only after a token comes back, so a wrong address never replaces the stored one. On failure a
 * message stays in the dialog and the user can try again.
 */
@Composable
private fun RegisterAppDialog(onDismiss: () -> Unit, onRegistered: (packageName: String, token: String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefilled from the stored URL. Edits stay local to the dialog until a registration succeeds.
    var serverUrl by remember { mutableStateOf(IrisConfig.getServerUrl(context)) }
    var packageName by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Trimmed and compared ignoring case, so the constant's value typed in upper case or with
    // spaces around it still matches. A match marks the field as an error, shows the warning and
    // disables the button.
    val selfConnecting = packageName.trim().equals(SELF_CONNECTING_LETHE_PACKAGE, ignoreCase = true)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Push-Empfänger registrieren") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Offener, FCM-unabhängiger Push-Relay-Dienst. Registriert dieses Gerät beim angegebenen Server " +
                        "für die unten genannte App und stellt eingehende Pushes per Broadcast zu " +
                        "(sie benötigt die Permission de.bellevan.iris.RECEIVE_PUSH, mit demselben Signaturschlüssel " +
                        "wie dieser Build). Lethe Messenger selbst gehört NICHT hierher – er verbindet sich beim " +
                        "Login automatisch und direkt mit einem eigenen Token, ganz ohne diese App. " +
                        "Erscheint er trotzdem nicht in \"Erkannte Apps\": das ist normal, diese Liste zeigt nur " +
                        "über dieses Menü registrierte Drittanwendungen.",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = serverUrl,
                    onValueChange = { serverUrl = it },
                    label = { Text("Push-Server") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = packageName,
                    onValueChange = { packageName = it },
                    label = { Text("App-Paketname (Ziel)") },
                    placeholder = { Text("z. B. com.dritte.app") },
                    modifier = Modifier.fillMaxWidth(),
                    isError = selfConnecting,
                    singleLine = true,
                )
                if (selfConnecting) {
                    Text(
                        "Lethe Messenger verbindet sich bereits selbst mit Iris Push (eigener Token beim Login) – " +
                            "eine Registrierung hier ist nicht nötig und würde nur einen zweiten, ungenutzten Token anlegen.",
                        color = disconnectedColor,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Holds the progress text while a request runs, then the failure text. After a
                // success it is never shown, because the parent closes the dialog.
                status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy = true
                    status = "Registriere…"
                    scope.launch {
                        // The blocking HTTP call runs on Dispatchers.IO, and the coroutine resumes
                        // on the composition scope's UI dispatcher before writing busy and status.
                        // The scope belongs to this dialog, so dismissing it mid-request cancels
                        // the coroutine. withContext then throws on return, and neither the URL is
                        // saved nor onRegistered called.
                        val token = withContext(Dispatchers.IO) { registerDevice(context, serverUrl, packageName) }
                        busy = false
                        if (token != null) {
                            IrisConfig.setServerUrl(context, serverUrl)
                            onRegistered(packageName, token)
                        } else {
                            status = "Registrierung fehlgeschlagen"
                        }
                    }
                },
                enabled = serverUrl.isNotBlank() && packageName.isNotBlank() && !busy && !selfConnecting,
            ) { Text("Registrieren") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    )
}

/** Calls the server's POST /push/register and returns the resulting token, or null on any failure. */
private fun registerDevice(context: Context, serverUrl: String, targetPackageName: String): String? {
    return try {
        // The device id is created only when none is stored and is saved right away. Every later
        // registration from this device, for any target package, therefore sends the same id.
        val deviceId = IrisConfig.getDeviceId(context) ?: UUID.randomUUID().toString().also {
            IrisConfig.setDeviceId(context, it)
        }
        val body = JSONObject().apply {
            put("package_name", targetPackageName)
            put("device_id", deviceId)
        }.toString().toRequestBody("application/json".toMediaType())

        // Trailing slashes are stripped first, so a base URL ending in one or several slashes
        // still yields exactly one slash before push/register. A malformed URL makes the builder
        // throw, and the catch below turns that into null.
        val request = Request.Builder()
            .url(serverUrl.trimEnd('/') + "/push/register")
            .post(body)
            .build()
        // use closes the response on every path, the early returns included. A non-2xx status or a
        // missing body returns null directly. Text that is not JSON, or JSON without a token key,
        // throws JSONException, which also ends in null.
        registerHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val text = response.body?.string() ?: return null
            JSONObject(text).getString("token")
        }
    } catch (_: Exception) {
        null
    }
}

/** Dialog showing this device's event and crash log, with actions to share or clear it. */
@Composable
private fun LogDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Read once when the dialog opens. Only the clear action reads it again, so entries written
    // while the dialog is open appear only after it is reopened.
    var logText by remember { mutableStateOf(IrisLog.readAll(context)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Debug-Log") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Ereignis- und Absturz-Log dieses Geräts. Hilft bei der Fehlersuche, falls der Dienst " +
                        "ab und zu ohne ersichtlichen Grund abstürzt – bitte bei Problemen über \"Teilen\" " +
                        "mitschicken.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // SelectionContainer lets the user select and copy parts of the log. The text is
                // capped at 360 dp and scrolls on its own, so a long log cannot push the buttons
                // out of the dialog.
                SelectionContainer {
                    Text(
                        text = logText,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState()),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { shareLog(context, logText) }) {
                Text("Teilen")
            }
        },
        dismissButton = {
            Row {
                // After clearing, the text is read back from IrisLog rather than set to an empty
                // string, so the dialog shows whatever the log holds after the clear.
                TextButton(onClick = {
                    IrisLog.clear(context)
                    logText = IrisLog.readAll(context)
                }) { Text("Leeren") }
                TextButton(onClick = onDismiss) { Text("Schließen") }
            }
        },
    )
}

private fun shareLog(context: Context, logText: String) {
    // Very long logs are cut down to their last 200,000 characters before sharing.
    val shareText = if (logText.length > 200_000) logText.takeLast(200_000) else logText
    // Example: a 250,000-character log is shared as its last 200,000 characters, so its first
    // 50,000 are left out.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Iris Push Log")
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity. The
    // chooser lets the user pick any app that accepts plain text.
    context.startActivity(
        Intent.createChooser(send, "Log teilen").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * "Info/Über" dialog with version, a short description and links to the website and repository.
 * Never connects on its own, only links out to the user's browser.
 */
@Composable
private fun InfoDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Über Iris Push") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Version name and code come from the generated BuildConfig, so they always match
                // the installed build.
                Text(
                    "Iris Push v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Offener, FCM-unabhängiger Push-Relay-Dienst für Apps und Geräte ohne Google Play " +
                        "Services. MIT-lizenziert.",
                    style = MaterialTheme.typography.bodySmall,
                )
                HorizontalDivider()
                // Each row opens its fixed address through LinkRow; the dialog itself makes no
                // network request.
                LinkRow("Lethe-Website", "https://pushrelay.example", context)
                LinkRow("Iris Push herunterladen", "https://pushrelay.example/iris.html", context)
                LinkRow("GitHub-Repository", "https://github.com/example-dev/iris-push", context)
                LinkRow(
                    "Protokoll-Dokumentation",
                    "https://github.com/example-dev/iris-push/blob/main/PROTOCOL.md",
                    context,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
    )
}

/**
 * Styled with the theme's primary color and an underline so it reads as a link. A tap starts an
 * ACTION_VIEW intent for the given address from the passed context.
 */
@Composable
private fun LinkRow(label: String, url: String, context: Context) {
    Text(
        label,
        color = MaterialTheme.colorScheme.primary,
        textDecoration = TextDecoration.Underline,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.clickable(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }),
    )
}
