package de.bellevan.iris

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Foreground-Service, der pro registrierter App eine WebSocket-Verbindung zu Iris
 * haelt und eingehende Push-Nachrichten als Broadcast an die jeweilige App weiterleitet.
 *
 * Pro App wird ein eigener Coroutine-Job mit Keepalive-Ping (alle 45s) und automatischem
 * Reconnect (nach 5s) nach Verbindungsabbruch gepflegt. Endet der Service, werden alle Jobs
 * abgebrochen.
 */
class IrisPushService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private val serviceJob = SupervisorJob()
    internal val scope = CoroutineScope(Dispatchers.IO + serviceJob)
    private val jobs = mutableMapOf<String, Job>() // packageName -> Verbindungs-Job
    private val gson = Gson()

    private val client = OkHttpClient.Builder()
        .pingInterval(0, TimeUnit.SECONDS) // wir senden unsere eigenen App-Level-Pings, s.u.
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        IrisLog.log(this, "IrisPushService", "onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs first on every start, including the paths that stop right away, so the
        // foreground start happens before anything else.
        startForeground(NOTIFICATION_ID, buildNotification("Verbinde…"))
        if (!IrisConfig.isConfigured(this)) {
            IrisLog.log(this, "IrisPushService", "onStartCommand: keine Registrierung, stoppe")
            stopSelf()
            return START_NOT_STICKY
        }
        // Ist der irisd-Daemon verfuegbar, uebernimmt IrisDelivery die Zustellung.
        if (IrisBridgeService.isDaemonAvailable()) {
            IrisLog.log(this, "IrisPushService", "onStartCommand: irisd erkannt, wechsle zu IrisBridgeService")
            IrisDelivery.start(this)
            stopSelf()
            return START_NOT_STICKY
        }
        syncConnections()
        // START_STICKY lets the system restart the service with a null intent, and that restart
        // runs syncConnections again.
        return START_STICKY
    }

    override fun onDestroy() {
        IrisLog.log(this, "IrisPushService", "onDestroy (${jobs.size} aktive Verbindung(en))")
        // The status map lives in the companion object and outlives the service, so these entries
        // are removed here to keep finished apps from showing up.
        jobs.forEach { (pkg, job) ->
            job.cancel()
            setStatus(pkg, null)
        }
        jobs.clear()
        // Cancelling the parent job also stops ping loops and pending reportInstalled calls.
        serviceJob.cancel()
        super.onDestroy()
    }

    /** Startet/stoppt Verbindungs-Jobs so, dass sie genau IrisConfig.getRegistrations() entsprechen. */
    private fun syncConnections() {
        val registrations = IrisConfig.getRegistrations(this).associateBy { it.packageName }

        // Nicht mehr registrierte Apps: Job stoppen.
        jobs.keys.toList().forEach { pkg ->
            if (registrations[pkg] == null) {
                jobs.remove(pkg)?.cancel()
                setStatus(pkg, null)
            }
        }
        // Neu hinzugekommene Registrierungen: Job starten.
        registrations.forEach { (pkg, reg) ->
            if (jobs[pkg] == null) {
                jobs[pkg] = scope.launch { connectLoop(reg) }
            }
        }
        updateNotification(summaryText())
    }

    private fun summaryText(): String {
        val total = jobs.size
        // Connected apps are counted from the shared status map and compared with the running
        // jobs. For example, 3 jobs with 2 entries set to true give "2/3 App(s) verbunden".
        val connected = _connectionStatus.value.values.count { it }
        return "$connected/$total App(s) verbunden"
    }

    /** Mehrfach-Versuch (Reconnect) fuer eine einzelne App-Registrierung. */
    private suspend fun connectLoop(reg: IrisRegistration) {
        while (scope.isActive) {
            try {
                connectOnce(reg)
            } catch (e: CancellationException) {
                throw e // App entfernt oder Service beendet: kein Status, kein Reconnect
            } catch (e: Exception) {
                IrisLog.log(
                    this,
                    "IrisPushService",
                    "Verbindung zu ${reg.packageName} fehlgeschlagen: ${e.javaClass.simpleName}: ${e.message}",
                )
            }
            // Verbindung verloren: Status anpassen und nach kurzer Pause neu verbinden.
            setStatus(reg.packageName, false)
            updateNotification(summaryText())
            delay(RECONNECT_DELAY_MS)
        }
    }

    /**
     * Baut eine einzelne WebSocket-Verbindung auf und kehrt erst zurueck, wenn sie
     * geschlossen wurde oder fehlgeschlagen ist.
     */
    private suspend fun connectOnce(reg: IrisRegistration) {
        val url = IrisConfig.websocketUrl(this, reg.token)
        val request = Request.Builder().url(url).build()
        val closed = CompletableDeferred<Unit>()
        // Der von newWebSocket gelieferte Socket; der pingLoop laeuft nur, solange er der aktuelle ist.
        var activeSocket: WebSocket? = null

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                setStatus(reg.packageName, true)
                updateNotification(summaryText())
                // The ping loop runs only while activeSocket still refers to this socket, so it
                // stops once that no longer holds.
                scope.launch { pingLoop(webSocket) { activeSocket === webSocket } }
                scope.launch {
                    IrisApi.reportInstalled(IrisConfig.getServerUrl(this@IrisPushService), reg.token)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text == "pong") return // Antwort auf unseren App-Level-Ping - wird ignoriert
                handleIncoming(reg.packageName, text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                IrisLog.log(this@IrisPushService, "IrisPushService", "${reg.packageName}: Verbindung geschlossen (${code} ${reason})")
                closed.complete(Unit)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                IrisLog.log(
                    this@IrisPushService,
                    "IrisPushService",
                    "${reg.packageName}: Verbindung fehlgeschlagen: ${t.javaClass.simpleName}: ${t.message}",
                )
                closed.complete(Unit)
            }
        }

        activeSocket = client.newWebSocket(request, listener)
        // This suspends until onClosed or onFailure completes the deferred. A second complete call
        // is a no-op, so it does not matter if both callbacks fire. Wird der Job abgebrochen (App
        // entfernt, Service beendet), endet auch die Verbindung.
        try {
            closed.await()
        } finally {
            activeSocket?.cancel()
        }
    }

    /**
     * Sendet alle 45 Sekunden einen App-Level-Ping ("ping" als Textframe), solange die
     * Verbindung die aktuelle ist.
     */
    private suspend fun pingLoop(webSocket: WebSocket, isCurrent: () -> Boolean) {
        while (scope.isActive && isCurrent()) {
            delay(PING_INTERVAL_MS)
            if (!isCurrent()) break
            // send returns false when OkHttp will not queue the frame, for example after the
            // socket started closing, and that ends the loop.
            if (!webSocket.send("ping")) break
        }
    }

    /**
     * Parst eine eingehende Push-Nachricht (`{"type":"push","title":"...","body":"...",
     * "data":{...}}`) und leitet sie als gerichteten Broadcast (`setPackage(ziel)`), geschuetzt
     * durch [PERMISSION_RECEIVE_PUSH], an die empfangende App weiter.
     */
    private fun handleIncoming(targetPackage: String, text: String) {
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        val map: Map<String, Any?> = try {
            gson.fromJson(text, type)
        } catch (_: Exception) {
            return
        }
        // Unparseable text is dropped silently, and so is any message whose type is not "push".
        if (map["type"] != "push") return

        // A missing title or body, or one that is not a string, becomes "".
        val title = map["title"] as? String ?: ""
        val body = map["body"] as? String ?: ""
        // Data is re-serialized, so nested objects reach the receiver as a JSON string. Missing
        // data becomes "{}".
        val dataJson = map["data"]?.let { gson.toJson(it) } ?: "{}"

        val intent = Intent(ACTION_PUSH).apply {
            // The explicit package limits delivery to this one app, and the permission argument
            // requires that app to hold PERMISSION_RECEIVE_PUSH.
            `package` = targetPackage
            putExtra(EXTRA_PACKAGE_NAME, targetPackage)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_DATA_JSON, dataJson)
        }
        sendBroadcast(intent, PERMISSION_RECEIVE_PUSH)
    }

    // --- Foreground-Notification ---

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Iris-Verbindung",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "Haelt die Push-Verbindung(en) zum Iris-Server aufrecht."
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(status: String): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Iris Push")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openApp)
            .build()
    }

    private fun updateNotification(status: String) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(status))
    }

    companion object {
        private const val CHANNEL_ID = "iris_connection"
        private const val NOTIFICATION_ID = 1

        const val ACTION_PUSH = "de.bellevan.iris.PUSH"
        const val EXTRA_PACKAGE_NAME = "package_name"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val EXTRA_DATA_JSON = "data_json"

        /** Permission, die Empfaenger der Push-Broadcasts besitzen muessen. */
        const val PERMISSION_RECEIVE_PUSH = "de.bellevan.iris.RECEIVE_PUSH"

        private const val PING_INTERVAL_MS = 45_000L
        private const val RECONNECT_DELAY_MS = 5_000L

        /**
         * Live-Verbindungsstatus pro registrierter App (packageName -> verbunden?).
         */
        private val _connectionStatus = MutableStateFlow<Map<String, Boolean>>(emptyMap())
        val connectionStatus: StateFlow<Map<String, Boolean>> = _connectionStatus.asStateFlow()

        /**
         * Aktualisiert den Verbindungsstatus einer App. `connected = null` entfernt den
         * Eintrag komplett.
         */
        internal fun setStatus(packageName: String, connected: Boolean?) {
            // A new map is assigned so the StateFlow emits. Changing the current map in place
            // would leave it equal to itself, and no update would be sent.
            _connectionStatus.update {
                val current = it.toMutableMap()
                if (connected == null) current.remove(packageName) else current[packageName] = connected
                current
            }
        }
    }
}
