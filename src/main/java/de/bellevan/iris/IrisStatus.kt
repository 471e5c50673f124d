package de.bellevan.iris

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IrisStatus {

    private const val PROBE_TIMEOUT_MS = 1500
    private val gson = Gson()

    // Direct query of the daemon over the local socket "iris_daemon"
    // (namespace RESERVED): a STATUS command gets a single JSON line back.
    // An unreachable daemon yields an unavailable status.
    suspend fun queryDaemon(): DaemonStatus = withContext(Dispatchers.IO) {
        try {
            LocalSocket().use { socket ->
                socket.connect(LocalSocketAddress(IrisBridgeService.SOCKET_NAME, LocalSocketAddress.Namespace.RESERVED))
                // Applies to the readLine below. A reply slower than 1.5 s throws and is reported
                // as unavailable.
                socket.soTimeout = PROBE_TIMEOUT_MS
                socket.outputStream.write("STATUS\n".toByteArray(Charsets.UTF_8))
                socket.outputStream.flush()
                val line = BufferedReader(InputStreamReader(socket.inputStream)).readLine()
                // A daemon that accepts the connection but closes without a line still counts as
                // reachable.
                parseStatusLine(line ?: return@withContext DaemonStatus(true))
            }
        } catch (e: Exception) {
            DaemonStatus(false)
        }
    }

    // Pure parser for one STATUS response line.
    // A missing per-app "connected" field counts as disconnected.
    internal fun parseStatusLine(line: String): DaemonStatus {
        val json = try {
            gson.fromJson(line, JsonObject::class.java)
        } catch (e: Exception) { null } ?: return DaemonStatus(true)
        val version = json.get("daemon_version")?.asString
        val perApp = LinkedHashMap<String, Boolean>()
        json.getAsJsonArray("apps")?.forEach { element ->
            val obj = element.asJsonObject
            // Entries without package_name are skipped. For a duplicate package the last entry
            // wins, and the first-seen order is kept.
            val pkg = obj.get("package_name")?.asString ?: return@forEach
            perApp[pkg] = obj.get("connected")?.asBoolean ?: false
        }
        return DaemonStatus(true, version, perApp)
    }

    // Connection state per registered app. Uses the direct daemon poll when it
    // is reachable, and falls back to the app-reported broadcast status otherwise.
    suspend fun appConnectionStatus(context: Context): Map<String, Boolean> {
        val registrations = IrisConfig.getRegistrations(context)
        if (registrations.isEmpty()) return emptyMap()
        val daemon = queryDaemon()
        // Only a reachable daemon is used, even if it reported no apps. The broadcast state is
        // used only when the socket fails.
        val source = if (daemon.available) daemon.perAppConnected else IrisPushService.connectionStatus.value
        // Registered apps missing from the source count as disconnected. Unregistered packages in
        // the source are dropped.
        return registrations.associate { it.packageName to (source[it.packageName] ?: false) }
    }
}
