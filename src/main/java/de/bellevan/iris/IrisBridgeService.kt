/*
 * Runs a foreground service that stays connected to the reserved-namespace socket iris_daemon and
 * turns each received line into a permission-guarded broadcast to the named package.
 * onStartCommand goes foreground and starts one connectLoop on an IO scope; connectLoop calls
 * readFromDaemon, which blocks on readLine and hands each line to handleLine, and after any error
 * or end of stream it waits 5 s and reconnects. daemonSocket holds the current socket so that
 * onDestroy can close it.
 */
package de.bellevan.iris

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Bruecke, die laeuft, wenn der systemweite Iris-Daemon verfuegbar ist.
 *
 * Verbindet sich mit dem Unix-Socket `iris_daemon` (reservierter Namespace) und liest
 * dort zeilenweise eingehende Pushes in der Form:
 *
 * ```
 * { "package_name": "...", "title": "...", "body": "...", "data_json": {...} }
 * ```
 *
 * Die Bruecke leitet jede Nachricht per Broadcast-[Intent] an die Ziel-App weiter.
 */
class IrisBridgeService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * SupervisorJob keeps one failing child from cancelling the scope; the IO dispatcher suits the
     * blocking socket read.
     */
    private val serviceJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + serviceJob)
    private var connectLoopJob: Job? = null
    @Volatile private var daemonSocket: LocalSocket? = null // beim Beenden geschlossen, das beendet readLine
    private val gson = Gson()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        IrisLog.log(this, TAG, "onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started through startForegroundService must enter the foreground promptly;
        // later status texts replace this notification through the same id.
        startForeground(NOTIFICATION_ID, buildNotification("Verbinde mit Systemdienst…"))

        // Verbindung in einer Schleife halten: bricht sie ab,
        // wird nach kurzer Pause erneut verbunden.
        if (connectLoopJob == null || connectLoopJob?.isActive == false) {
            connectLoopJob = scope.launch { connectLoop() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        IrisLog.log(this, TAG, "onDestroy")
        // Closing the socket makes a blocked readLine throw, so the IO thread leaves
        // readFromDaemon.
        connectLoopJob?.cancel()
        daemonSocket?.close()
        serviceJob.cancel()
        super.onDestroy()
    }

    private suspend fun connectLoop() {
        while (scope.isActive) {
            try {
                readFromDaemon()
            } catch (e: Exception) {
                IrisLog.log(
                    this, TAG,
                    "Verbindung zum Systemdienst verloren: ${e.javaClass.simpleName}: ${e.message}"
                )
            }
            if (!scope.isActive) break // Service beendet: keine Notification mehr
            updateNotification("Getrennt vom Systemdienst – erneuter Versuch in 5s…")
            // delay is cancellable, so a cancelled service ends here rather than reconnecting.
            delay(RECONNECT_DELAY_MS)
        }
    }

    private fun readFromDaemon() {
        // Each attempt uses a fresh socket, published before connecting, so onDestroy always
        // closes the current one.
        val socket = LocalSocket().also { daemonSocket = it }
        val address = LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.RESERVED)

        socket.use { s ->
            s.connect(address)
            updateNotification("Verbunden mit Systemdienst")
            val reader = BufferedReader(InputStreamReader(s.inputStream))

            // isActive is checked only between lines; cancellation alone doesn't interrupt a
            // blocked read.
            while (scope.isActive) {
                val line = reader.readLine() ?: break  // Stream zu
                handleLine(line)
            }
        }
    }

    private fun handleLine(line: String) {
        // A line that doesn't parse is dropped without logging, and reading continues.
        val json = try { gson.fromJson(line, JsonObject::class.java) } catch (e: Exception) { null } ?: return

        // package_name is required because it addresses the broadcast; title and body default to
        // empty.
        val packageName = json.get("package_name")?.asString ?: return
        val title = json.get("title")?.asString ?: ""
        val body = json.get("body")?.asString ?: ""
        // An object such as {"a":1} is passed on as its JSON text; an absent field becomes {}.
        val dataJson = json.get("data_json")?.toString() ?: "{}"

        val intent = Intent(IrisPushService.ACTION_PUSH).apply {
            // Delivery is limited to this one package, and the receiver must also hold
            // PERMISSION_RECEIVE_PUSH.
            setPackage(packageName)
            putExtra(IrisPushService.EXTRA_PACKAGE_NAME, packageName)
            putExtra(IrisPushService.EXTRA_TITLE, title)
            putExtra(IrisPushService.EXTRA_BODY, body)
            putExtra(IrisPushService.EXTRA_DATA_JSON, dataJson)
        }
        sendBroadcast(intent, IrisPushService.PERMISSION_RECEIVE_PUSH)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Iris-Systemdienst-Bruecke",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Leitet Pushes vom irisd-Systemdienst an die Zielapp weiter."
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(status: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Iris Push")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

    private fun updateNotification(status: String) {
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, buildNotification(status))
    }

    companion object {
        private const val CHANNEL_ID = "iris_bridge"
        private const val NOTIFICATION_ID = 2
        private const val RECONNECT_DELAY_MS = 5000L
        const val SOCKET_NAME = "iris_daemon"
        private const val TAG = "IrisBridgeService"

        /** Lese-Timeout des Probe-Sockets gegen den irisd-Socket. */
        private const val PROBE_TIMEOUT_MS = 500

        // ========================================================================
        // Erreichbarkeitsprobe irisd-Socket
        // ========================================================================

        /**
         * Prueft, ob der systemweite Iris-Daemon erreichbar ist.
         *
         * Ein blosser Verbindungsaufbau gegen den `iris_daemon`-Socket genuegt.
         * Ein erfolgreicher Connect gilt als "Daemon verfuegbar", jeder Fehler
         * (Socket fehlt, Verbindung verweigert) als "nicht erreichbar".
         */
        fun isDaemonAvailable(): Boolean = try {
            // use closes the probe socket right after connecting; only whether connect throws
            // decides the result.
            LocalSocket().use { socket ->
                socket.connect(
                    LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.RESERVED)
                )
                socket.soTimeout = PROBE_TIMEOUT_MS
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
